/*
 * Maps selection keys to list positions through message ids in the activity's current item list.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemKeyProvider
import com.torrofen.printhand.GmailPickerActivity.MessageItem

class KeyIndexAdapter(private val activity: GmailPickerActivity) :
    ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {

    override fun getKey(position: Int): String? {
        // Rows that are not message items get a null key.
        return (activity.itemsOf()[position] as? MessageItem)?.id
    }

    /**
     * A linear scan that returns -1 when no row carries the key, such as after the item was
     * removed.
     */
    override fun getPosition(key: String): Int {
        activity.itemsOf().forEachIndexed { index, item ->
            if ((item as? MessageItem)?.id == key) {
                return index
            }
        }
        return -1
    }
}
