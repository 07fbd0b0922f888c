package com.torrofen.printhand

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

// Provides ItemDetails for tiles when selection interactions occur.
class SelectionDetailsLookup(
    private val activity: ScanActivity
) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = activity.pagesListView.findChildViewUnder(e.x, e.y)
        // With no tile under the touch, null means the event selects nothing.
        if (view != null) {
            val viewHolder = activity.pagesListView.g0(view) as RecyclerView.ViewHolder
            return SelectionItemDetails(viewHolder, activity)
        }
        return null
    }
}
