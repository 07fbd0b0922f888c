/*
 * A color mode option set; each ColorMode carries a name, an optional display name and an untyped
 * value for the driver.
 */
package options;

/**  */
public class ColorModeList extends AttributeSet2<ColorModeList.ColorMode> {
    public ColorModeList(String defaultName, ColorMode... values) {
        super(defaultName, values);
    }

    public static class ColorMode extends AttributeSet2.Attribute {
        public final Object value;

        public ColorMode(String name, String displayName, Object value) {
            super(name, displayName);
            this.value = value;
        }

        public ColorMode(String name, Object value) {
            this(name, null, value);
        }

        /**
         * A mode made from a name alone has neither a display name nor a value.
         */
        public ColorMode(String name) {
            this(name, null, null);
        }
    }
}
