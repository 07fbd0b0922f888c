/*
 * A set of duplex choices under a default name, where each choice passes its name and display name
 * to AttributeSet2.Attribute and carries an opaque value of its own.
 */
package options;

/**  */
public class DuplexAttributes extends AttributeSet2<DuplexAttributes.Duplex> {
    public DuplexAttributes(String defaultName, Duplex... values) {
        super(defaultName, values);
    }

    public static class Duplex extends AttributeSet2.Attribute {
        public final Object value;

        public Duplex(String name, String displayName, Object value) {
            super(name, displayName);
            this.value = value;
        }
    }
}
