/*
 * Lists the duplex modes a printer offers under a default name. Each option pairs its name with
 * whether the back side is rotated and with an opaque value for the printer language.
 */
package options;

/**  */
public class DuplexCapabilities extends AttributeSet2<DuplexCapabilities.DuplexOption> {
    public DuplexCapabilities(String defaultName, DuplexOption... values) {
        super(defaultName, values);
    }

    public static class DuplexOption extends AttributeSet2.Attribute {
        /** Whether the back side is turned 180 degrees. */
        public final boolean rotateBackSide;
        /** The value the printer language uses for this mode. */
        public final Object value;

        public DuplexOption(String name, String displayName, boolean rotateBackSide, Object value) {
            super(name, displayName);
            this.rotateBackSide = rotateBackSide;
            this.value = value;
        }

        /**
         * The shorter constructors leave the display name null, and this form also leaves the
         * value null, so code reading these fields must accept both as null.
         */
        public DuplexOption(String name, boolean rotateBackSide, Object value) {
            this(name, null, rotateBackSide, value);
        }

        public DuplexOption(String name, boolean rotateBackSide) {
            this(name, null, rotateBackSide, null);
        }
    }
}
