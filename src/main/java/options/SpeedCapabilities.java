/*
 * Lists printing speeds under a default name. Each option has only a name and an opaque value, and
 * no display name is passed on.
 */
package options;

/**  */
public class SpeedCapabilities extends AttributeSet2<SpeedCapabilities.SpeedOption> {
    public SpeedCapabilities(String defaultName, SpeedOption... values) {
        super(defaultName, values);
    }

    public static class SpeedOption extends AttributeSet2.Attribute {
        public final Object value;

        public SpeedOption(String name, Object value) {
            super(name);
            this.value = value;
        }
    }
}
