package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

// Holds the position and identifier of a selectable tile.
class SelectionItemDetails(
    private val holder: RecyclerView.ViewHolder,
    private val activity: ScanActivity
) : ItemDetailsLookup.ItemDetails<String>() {
    override fun getPosition(): Int {
        return holder.j()
    }

    override fun getSelectionKey(): String? {
        // Null for the add tile, which keeps it out of the selection.
        return (activity.pageItems[getPosition()] as? ScanActivity.ScannedPage)?.file?.name
    }
}
