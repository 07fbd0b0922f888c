/*
 * Builds a file-browser row in code: an icon, then a vertical column with the name and a
 * description line that collapses when empty. The constructor fills all three through the same
 * setters an adapter calls on a reused row, so a fresh row and a recycled row look alike.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.FileEntry;

/**
 * A row of the older file explorers: the entry's icon by its type ({@link FileEntry#fileIcons}),
 * its name and, below it, a description (size and date of a file) when there is one.
 */
public class FileItemView extends LinearLayout {

    private final ImageView icon;
    private final TextView name;
    private final TextView description;

    public FileItemView(Context context, String name, int type, String description) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are dp scaled by density. At density 1.5, the 8 dp padding becomes 12 px and the
        // 32 dp icon becomes 48 px square.
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(Math.round(48 * density));

        icon = new ImageView(context);
        int size = Math.round(32 * density);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.rightMargin = padding;
        addView(icon, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        this.name = new TextView(context);
        texts.addView(this.name);
        this.description = new TextView(context);
        texts.addView(this.description);
        // The text column gets width 0 and weight 1, so it takes the space left beside the icon.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        setName(name);
        setType(type);
        setDescription(description);
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
        // GONE, not INVISIBLE, so a row without a description drops the second line's height as
        // well as its text.
        description.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /** Shows the icon of the entry's type; a type without one shows none. */
    public void setType(int type) {
        // Types outside the icon table, whether negative or too large, show no icon instead of
        // throwing. With a table of four icons, type 4 shows nothing.
        if (type >= 0 && type < FileEntry.fileIcons.length) {
            setIcon(FileEntry.fileIcons[type]);
        } else {
            setIcon(0);
        }
    }

    public void setIcon(int iconResId) {
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        } else {
            // Clearing the drawable matters on a reused row, which would otherwise keep the
            // previous entry's icon.
            icon.setImageDrawable(null);
        }
    }
}
