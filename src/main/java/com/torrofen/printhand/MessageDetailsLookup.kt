/*
 * Turns a touch event into selection details by finding the list child under the touch point and
 * wrapping its view holder.
 */
package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup

class MessageDetailsLookup(
    private val activity: EmailPickerActivity
) : ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view = activity.listView.findChildViewUnder(e.x, e.y)
        // Touches that land between rows or outside the list hit no child and give no details.
        return if (view == null) {
            null
        } else {
            ItemDetailsHolder(
                activity.listView.getChildViewHolder(view),
                activity
            )
        }
    }
}
