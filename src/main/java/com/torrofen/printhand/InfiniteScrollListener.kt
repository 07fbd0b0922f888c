/*
 * Listens for scrolling and asks the view model for more label messages once a downward scroll
 * brings the last visible item within three rows of the list's end.
 */
package com.torrofen.printhand

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InfiniteScrollListener(
    private val recyclerView: RecyclerView,
    private val activity: GmailPickerActivity,
) : RecyclerView.OnScrollListener() {

    // Number of items from the end to trigger loading
    private val visibleThreshold = (recyclerView.layoutManager as GridLayoutManager).spanCount * 3

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0) {
            val layoutManager = this.recyclerView.layoutManager as GridLayoutManager

            val lastVisible = layoutManager.findLastVisibleItemPosition()

            // Example: with 2 spans the threshold is 6, so with 40 items loading is requested once
            // position 35 is visible.
            if (lastVisible + visibleThreshold > activity.itemsOf().size) {
                activity.viewModelOf().loadLabelMessages()
            }
        }
    }
}
