/*
 * Decides whether a file name passes the older search. The text test comes first; then, for images
 * or documents, the extension after the last dot is checked.
 */
package cloud;

import java.util.Locale;

/**
 * The older cloud search's filter: the kind (0 any file, 1 images, 2 documents) and a text the
 * name must contain, case ignored (empty: any name).
 */
public class CloudFileFilter {

    private static final String[] IMAGES = {"jpg", "png", "gif", "bmp", "jpe", "jpeg"};
    private static final String[] DOCUMENTS = {"pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp"};

    private final int type;
    private final String text;

    public CloudFileFilter(int type, String text) {
        this.type = type;
        this.text = text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Example: type 2 with text "rep" accepts "Report.PDF", because it contains "rep" and ends in
     * pdf. For types 1 and 2, a name with no dot, or one ending in a dot, is rejected. Any type
     * other than 1 or 2 accepts every name that passes the text test.
     */
    public boolean accept(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (text.length() > 0 && !lower.contains(text)) {
            return false;
        }
        if (type != 1 && type != 2) {
            return true;
        }
        int dot = lower.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = lower.substring(dot + 1);
        for (String known : type == 1 ? IMAGES : DOCUMENTS) {
            if (known.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
