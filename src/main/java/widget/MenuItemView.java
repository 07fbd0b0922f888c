/*
 * Builds a vertical tile of icon, title and optional subtitle in code. Tiles order by the position
 * passed at construction, so a sorted list follows the menu table.
 */
package widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A source tile of the main screen: icon, title and an optional subtitle. Tiles sort by their
 * position in the menu table.
 */
public class MenuItemView extends LinearLayout implements Comparable<MenuItemView> {

    /**
     * Used only for ordering; it does not affect the layout.
     */
    private final int position;

    public MenuItemView(Context context, int iconResId, String title, String subtitle, int position) {
        super(context);
        this.position = position;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        // Clickable and focusable, so the tile itself takes taps and keyboard focus rather than
        // its children.
        setFocusable(true);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconResId);
        // A 48 dp square icon, which is 96 px at density 2.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // With a null subtitle no third view is added and the tile is shorter. An empty string
        // still adds one.
        if (subtitle != null) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle);
            subtitleView.setGravity(Gravity.CENTER);
            addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int compareTo(MenuItemView other) {
        // Integer.compare cannot overflow the way subtraction could; equal positions compare as 0.
        return Integer.compare(position, other.position);
    }
}
