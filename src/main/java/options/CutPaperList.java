/*
 * A paper-cut option set whose values carry the raw command bytes a driver sends to cut the paper.
 */
package options;

/**  */
public class CutPaperList extends AttributeSet2<CutPaperList.CutPaperOption> {
    public CutPaperList(String defaultName, CutPaperOption... values) {
        super(defaultName, values);
    }

    public static class CutPaperOption extends AttributeSet2.Attribute {
        /** The command bytes that cut; null when cutting is off. */
        public final byte[] bytes;

        public CutPaperOption(String name, byte[] bytes) {
            super(name);
            // The array is stored as passed, so changes to it later show through this option.
            this.bytes = bytes;
        }
    }
}
