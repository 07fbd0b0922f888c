/*
 * Lists a printer's input trays under a default name. Each tray option has a name, an optional
 * display name and an optional opaque value.
 */
package options;

/**  */
public class InputTrayCapabilities extends AttributeSet2<InputTrayCapabilities.InputTrayOption> {
    public InputTrayCapabilities(String defaultName, InputTrayOption... values) {
        super(defaultName, values);
    }

    public static class InputTrayOption extends AttributeSet2.Attribute {
        public final Object value;

        public InputTrayOption(String name, String displayName, Object value) {
            super(name, displayName);
            this.value = value;
        }

        /**
         * The shorter constructors fill the missing display name and value with null.
         */
        public InputTrayOption(String name, String displayName) {
            this(name, displayName, null);
        }

        public InputTrayOption(String name) {
            this(name, null, null);
        }
    }
}
