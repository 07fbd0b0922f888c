/*
 * Maps between list positions and message keys for the selection library by looking at the
 * activity's list items.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemKeyProvider

class KeyIndexer(
    private val activity: EmailPickerActivity
) : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {

    override fun getKey(position: Int) =
        (activity.listItems[position] as? EmailPickerActivity.EmailPickerViewModel.Message)?.key

    /**
     * A key that matches no Message yields -1 from indexOfFirst.
     */
    override fun getPosition(key: String) =
        activity.listItems.indexOfFirst {
            (it as? EmailPickerActivity.EmailPickerViewModel.Message)?.key == key
        }
}
