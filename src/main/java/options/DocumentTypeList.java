/*
 * A document type option set; each value pairs a name with an untyped writer object for the
 * driver.
 */
package options;

/**  */
public class DocumentTypeList extends AttributeSet2<DocumentTypeList.DocumentTypeOption> {
    public DocumentTypeList(String defaultName, DocumentTypeOption... values) {
        super(defaultName, values);
    }

    public static class DocumentTypeOption extends AttributeSet2.Attribute {
        /** The writer of this document type. */
        public final Object writer;

        public DocumentTypeOption(String name, Object writer) {
            // Values are built without a display name, so displayName stays null.
            super(name);
            this.writer = writer;
        }
    }
}
