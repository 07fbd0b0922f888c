/*
 * A darkness option set; each level pairs a name with an untyped value for the driver.
 */
package options;

/**  */
public class DarknessOption extends AttributeSet2<DarknessOption.DarknessLevel> {
    public DarknessOption(String defaultName, DarknessLevel... values) {
        super(defaultName, values);
    }

    public static class DarknessLevel extends AttributeSet2.Attribute {
        /** Null keeps the printer setting. */
        public final Object value;

        public DarknessLevel(String name, Object value) {
            // Levels are built without a display name, so displayName stays null.
            super(name);
            this.value = value;
        }
    }
}
