/*
 * Shows a list of DialogSettingItem rows in the platform's multiple-choice row layout. Each row's
 * text is the item's toString, which is its title, and its check mark is the list view's checked
 * state for that position.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the dialogs settings page: each setting's text with a check mark, the list's checked
 * state for that position (the list is in multiple-choice mode).
 */
public class DialogSettingAdapter extends ArrayAdapter<DialogSettingItem> {

    public DialogSettingAdapter(Context context, List<DialogSettingItem> items) {
        super(context, android.R.layout.simple_list_item_multiple_choice, items);
    }
}
