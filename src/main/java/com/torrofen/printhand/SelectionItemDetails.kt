package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.GmailPickerActivity.MessageItem

class SelectionItemDetails(
    private val holder: RecyclerView.ViewHolder,
    private val activity: GmailPickerActivity,
) : ItemDetailsLookup.ItemDetails<String>() {
    /**
     * adapterPosition can be NO_POSITION during layout changes.
     */
    override fun getPosition() = holder.adapterPosition

    override fun getSelectionKey(): String? {
        // getOrNull guards against that stale or -1 position; non-message rows yield no key.
        return (activity.itemsOf().getOrNull(holder.adapterPosition) as? MessageItem)?.id
    }
}
