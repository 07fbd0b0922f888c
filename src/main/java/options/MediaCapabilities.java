/*
 * Holds the paper sizes a driver offers under a default size name. Each size records the page
 * width and height, four margins and optional driver data, all as whole points. A driver builds
 * the set from its sizes and reads the chosen entry back when it writes a job, as
 * BrotherLaserDriver does with extra.
 */
package options;

/** Paper sizes. Sizes and margins are in points. */
public class MediaCapabilities extends AttributeSet2<MediaCapabilities.PaperSize> {
    public MediaCapabilities(String defaultName, PaperSize... values) {
        super(defaultName, values);
    }

    public static class PaperSize extends AttributeSet2.Attribute {
        public final int width;
        public final int height;
        /**
         * The margins follow the constructor order left, top, right, bottom, and nothing here
         * checks that they fit inside width and height.
         */
        public final int marginLeft;
        public final int marginTop;
        public final int marginRight;
        public final int marginBottom;
        /** Driver data for this size (for example bytes per row and label length). */
        public final Object extra;

        public PaperSize(String name, String displayName, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom, Object extra) {
            super(name, displayName);
            this.width = width;
            this.height = height;
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            this.extra = extra;
        }

        public PaperSize(String name, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom, Object extra) {
            this(name, null, width, height, marginLeft, marginTop, marginRight, marginBottom, extra);
        }

        /**
         * This form sets extra to null, so a driver that reads extra needs sizes built with one of
         * the longer constructors.
         */
        public PaperSize(String name, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom) {
            this(name, null, width, height, marginLeft, marginTop, marginRight, marginBottom, null);
        }
    }
}
