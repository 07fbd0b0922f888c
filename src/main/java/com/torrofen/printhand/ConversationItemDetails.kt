/*
 * Gives the selection library a row's key, its conversation id (null while unbound), and its
 * current adapter position.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup
import com.torrofen.printhand.MessagesPickerActivity.ConversationViewHolder

class ConversationItemDetails(private val holder: ConversationViewHolder) : ItemDetailsLookup.ItemDetails<Long>() {

    override fun getSelectionKey(): Long? = holder.conversation?.id

    override fun getPosition(): Int = holder.bindingAdapterPosition

}
