/*
 * Stacks a bold title label above a FileItemView and forwards the name, description and type
 * setters to that item, so a recycled row can be rebound without being rebuilt. The title line
 * collapses when it is empty.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the older cloud explorers and search results: a {@link FileItemView} (icon by type,
 * name, description) under an optional title line, the folder a search match was found in.
 */
public class CloudItemView extends LinearLayout {

    private final TextView title;
    private final FileItemView item;

    public CloudItemView(Context context, String name, int type, String description, String title) {
        super(context);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        this.title = new TextView(context);
        this.title.setTypeface(Typeface.DEFAULT_BOLD);
        // 8 dp in pixels, for example 16 px at density 2, with half of it above the title and none
        // below, so the title sits close to the item.
        int padding = Math.round(8 * density);
        this.title.setPadding(padding, padding / 2, padding, 0);
        addView(this.title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        item = new FileItemView(context, name, type, description);
        addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Called last, after both views are added, so the title's visibility is right from the
        // start.
        setTitle(title);
    }

    public void setName(String text) {
        item.setName(text);
    }

    public void setDescription(String text) {
        item.setDescription(text);
    }

    public void setType(int type) {
        item.setType(type);
    }

    /** Shows the title line only when there is a title. */
    public void setTitle(String text) {
        title.setText(text);
        title.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
