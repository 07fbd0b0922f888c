/*
 * Reverses the name ordering by swapping the two conversations before passing their display names
 * to the supplied comparator.
 */
package com.torrofen.printhand

import com.torrofen.printhand.MessagesPickerActivity.Conversation

class ConversationNameReverseComparator(val comparator: Comparator<String?>) : Comparator<Any> {
    override fun compare(o1: Any, o2: Any) =
        comparator.compare((o2 as Conversation).companionsDisplayName, (o1 as Conversation).companionsDisplayName)
}
