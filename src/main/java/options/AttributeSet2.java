/*
 * A generic base for a driver option set. Subclasses pass their value array, and the constructor
 * chooses the selected value before any caller can change the public selected field.
 */
package options;

/**
 * One printer option: the values a driver offers and the value chosen for a job. The chosen value
 * starts as the value named by the driver's default, or the first value when no name matches.
 */
public abstract class AttributeSet2<T extends AttributeSet2.Attribute> {
    public final String defaultName;
    public final T[] values;
    public T selected;

    protected AttributeSet2(String defaultName, T[] values) {
        this.defaultName = defaultName;
        this.values = values;
        // find compares with equals, so a null defaultName matches nothing and the first value is
        // taken. With an empty array, selected stays null.
        this.selected = find(defaultName);
        if (this.selected == null && values.length > 0) {
            this.selected = values[0];
        }
    }

    /** Returns the value with this name, or null. */
    public T find(String name) {
        // Values are scanned in array order, so with duplicate names the first one wins. A value
        // whose name is null throws NullPointerException here.
        for (T value : values) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    /** One value of an option. */
    public static class Attribute {
        public final String name;
        public final String displayName;

        public Attribute(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        public Attribute(String name) {
            // Values made this way have a null displayName.
            this(name, null);
        }
    }
}
