/*
 * Maps a touch point to the conversation row under it for RecyclerView selection, wrapping that
 * row's holder in ConversationItemDetails, or returns null when no child lies under the point.
 */
package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.MessagesPickerActivity.ConversationViewHolder

class ConversationDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {

    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
        recyclerView.findChildViewUnder(e.x, e.y)?.let {
            // Every child under the point must hold a ConversationViewHolder, or this cast throws.
            return ConversationItemDetails(recyclerView.getChildViewHolder(it) as ConversationViewHolder)
        }
        return null
    }

}
