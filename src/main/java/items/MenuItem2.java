/*
 * An immutable menu row whose natural order is its stored position, so sorting a list of them puts
 * the menu in its saved order.
 */
package items;

/** One row of the main-screen source menu: its id, icon, label and stored position. */
public final class MenuItem2 implements Comparable<MenuItem2> {
    private final String id;
    private final int icon;
    private final int label;
    private final int position;

    /**
     * icon and label arrive boxed and are unboxed here, so null for either throws
     * NullPointerException.
     */
    public MenuItem2(String id, Integer icon, Integer label, int position) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public int getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    /** Orders by stored position. */
    @Override
    public int compareTo(MenuItem2 other) {
        // Items at the same position compare as equal whatever their ids.
        return Integer.compare(position, other.position);
    }
}
