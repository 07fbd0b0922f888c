/*
 * Resolves a touch point to selection details for the list row under it. It returns null when the
 * touch falls on no row.
 */
package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup

class TouchItemLookup(private val activity: GmailPickerActivity) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        // The event's x and y are taken relative to the list view, the space that
        // findChildViewUnder expects.
        val view = activity.listViewOf().findChildViewUnder(e.x, e.y)
        if (view != null) {
            val holder = activity.listViewOf().getChildViewHolder(view)
            return GmailPickerActivity.SelectionItemDetails(holder, activity)
        }
        return null
    }
}
