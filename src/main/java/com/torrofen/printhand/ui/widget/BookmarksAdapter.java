/*
 * Binds each bookmark row of the cursor into the platform two-line list item, title text above
 * address text.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.widget.TextView;

/**
 * The browser bookmarks of the web source's bookmark dialog: the title (column 1) over the
 * address (column 2) of each row of the cursor (_id, title, url, favicon).
 */
public class BookmarksAdapter extends CursorAdapter {

    public BookmarksAdapter(Context context, Cursor cursor) {
        // The last argument turns off automatic requerying, so the list changes only when the
        // cursor itself is changed or swapped.
        super(context, cursor, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to the parent, since the list adds the row itself.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(2));
    }
}
