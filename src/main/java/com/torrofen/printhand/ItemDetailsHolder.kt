/*
 * Gives the selection library details for one list row, using the holder's current adapter
 * position and the message key stored at that index in the activity's list.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class ItemDetailsHolder(
    private val holder: RecyclerView.ViewHolder,
    private val activity: EmailPickerActivity
) : ItemDetailsLookup.ItemDetails<String>() {

    override fun getPosition() = holder.adapterPosition

    /**
     * Null when the holder has no position yet or the item there is not a Message, so such rows
     * carry no key.
     */
    override fun getSelectionKey() =
        holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
            (activity.listItems[it] as? EmailPickerActivity.EmailPickerViewModel.Message)?.key
        }
}
