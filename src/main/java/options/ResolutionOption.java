/*
 * Collects the print resolutions a driver offers under a default name. Each resolution holds
 * horizontal and vertical dots per inch and optional driver data. The layout code converts the
 * paper width with the horizontal value and the height with the vertical one, so the two may
 * differ.
 */
package options;

/** Print resolutions in dots per inch. */
public class ResolutionOption extends AttributeSet2<ResolutionOption.Resolution> {
    public ResolutionOption(String defaultName, Resolution... values) {
        super(defaultName, values);
    }

    public static class Resolution extends AttributeSet2.Attribute {
        public final int horizontalDpi;
        public final int verticalDpi;
        /** Driver data for this resolution (for example a command byte). */
        public final Object extra;

        public Resolution(String name, String displayName, int horizontalDpi, int verticalDpi, Object extra) {
            super(name, displayName);
            this.horizontalDpi = horizontalDpi;
            this.verticalDpi = verticalDpi;
            this.extra = extra;
        }

        /**
         * The shorter constructors set the display name, the extra data or both to null.
         */
        public Resolution(String name, String displayName, int horizontalDpi, int verticalDpi) {
            this(name, displayName, horizontalDpi, verticalDpi, null);
        }

        public Resolution(String name, int horizontalDpi, int verticalDpi, Object extra) {
            this(name, null, horizontalDpi, verticalDpi, extra);
        }

        public Resolution(String name, int horizontalDpi, int verticalDpi) {
            this(name, null, horizontalDpi, verticalDpi, null);
        }
    }
}
