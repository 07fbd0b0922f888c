/*
 * Builds a catalog row in code, with no layout file: a horizontal LinearLayout with a square icon
 * on the left and the name in the rest of the width. The icon follows setType and starts as the
 * driver icon. Callers reuse one row for another entry by calling setName and setType again.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hammermill.premium.R;

/**
 * A row of the older drivers browser: a folder of the driver catalog (a vendor or a family) or a
 * driver, with its icon and its name (the name may carry spans, e.g. the search terms in bold).
 */
public class DriverListItem extends LinearLayout {

    /** A driver that can be chosen. */
    public static final int TYPE_DRIVER = 0;
    /** A folder of the catalog that opens to more folders or drivers. */
    public static final int TYPE_FOLDER = 1;

    private final ImageView icon;
    private final TextView name;

    public DriverListItem(Context context) {
        super(context);
        // Sizes below are in dp and are turned into pixels with the screen density. At density 2,
        // the 8 dp padding is 16 px and the 48 dp minimum height is 96 px.
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(Math.round(48 * density));

        icon = new ImageView(context);
        int size = Math.round(32 * density);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.rightMargin = padding;
        addView(icon, iconParams);

        name = new TextView(context);
        // Width 0 with weight 1 lets the name take whatever the icon and its margin leave, so a
        // long name wraps instead of squeezing the icon.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setType(TYPE_DRIVER);
    }

    public void setName(CharSequence text) {
        name.setText(text);
    }

    /** {@link #TYPE_FOLDER} shows the folder icon, anything else the printer icon. */
    public void setType(int type) {
        icon.setImageResource(type == TYPE_FOLDER ? R.drawable.accounts_ic_folder : R.drawable.print_service_ic_printer);
    }
}
