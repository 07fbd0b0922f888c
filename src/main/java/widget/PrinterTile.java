/*
 * Builds a clickable, focusable horizontal row of a 40 dp icon and a label that fills the
 * remaining width.
 */
package widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One connection tile of the add-printer screen: the connection's icon and its label in a row.
 * The screen sets the tile's tag and click listener; {@code screen} names the screen showing it.
 */
public class PrinterTile extends LinearLayout {

    public PrinterTile(Context context, int iconResId, String label, String screen) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp serves both as the tile's padding and, below, as the gap between the icon and the
        // label.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        setFocusable(true);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconResId);
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));

        TextView text = new TextView(context);
        text.setText(label);
        text.setPadding(padding, 0, 0, 0);
        // Width 0 with weight 1 gives the label all the space left after the icon, so long labels
        // wrap instead of pushing the tile wider.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
