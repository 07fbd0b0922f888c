/*
 * Lays itself out from the style key. A null key gives a vertical tile with a 48 dp icon over
 * centred text; any other key gives a horizontal row with a 32 dp icon and a margin before the
 * text. The checked state lives in a plain field and is copied onto the view's activated and
 * selected states, so state-list drawables follow it. The position given at construction is used
 * only by compareTo, so a bar can sort its buttons; the shorter constructor gives every button
 * position 0.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A checkable button of the older screens' button bars: the dashboard's sources, the settings
 * pages, the files source's storage devices and filters, the gallery's buckets. It shows an icon
 * (none for 0) and a name; the checked one is the selected entry, drawn activated. The style key
 * names the bar: with none (the dashboard) the icon stands above the name, in the other bars
 * ("files_device", "printer_dashboard", "settings") beside it. Buttons sort by their position in
 * the menu table.
 */
public class FilterItemView extends LinearLayout implements Checkable, Comparable<FilterItemView> {

    private final ImageView icon;
    private final TextView name;
    private final String style;
    private final int position;
    private boolean checked;

    public FilterItemView(Context context, int iconResId, String text, String style) {
        this(context, iconResId, text, style, 0);
    }

    public FilterItemView(Context context, int iconResId, String text, String style, int position) {
        super(context);
        this.style = style;
        this.position = position;
        float density = getResources().getDisplayMetrics().density;
        setOrientation(style == null ? VERTICAL : HORIZONTAL);
        setGravity(style == null ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(Math.round(48 * density));
        // Clickable and focusable, so the button itself takes taps and focus.
        setClickable(true);
        setFocusable(true);

        icon = new ImageView(context);
        int size = Math.round((style == null ? 48 : 32) * density);
        LayoutParams iconParams = new LayoutParams(size, size);
        if (style != null) {
            iconParams.rightMargin = padding;
        }
        addView(icon, iconParams);
        // With icon id 0 the image view is removed from the layout, leaving the text alone.
        // setBitmapIcon can show it again.
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        } else {
            icon.setVisibility(GONE);
        }

        name = new TextView(context);
        name.setText(text);
        name.setGravity(style == null ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return name.getText().toString();
    }

    public String getStyle() {
        return style;
    }

    public ImageView getImageView() {
        return icon;
    }

    /** Shows a picture (a gallery bucket's first image) in place of the icon. */
    public void setBitmapIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
        icon.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Both states are set so that drawables keyed on either one follow the check. toggle goes
        // through here too.
        setActivated(checked);
        setSelected(checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int compareTo(FilterItemView other) {
        // Integer.compare avoids the overflow that subtracting positions could cause. Buttons with
        // the same position compare as equal.
        return Integer.compare(position, other.position);
    }
}
