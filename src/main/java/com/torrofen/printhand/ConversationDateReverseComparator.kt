/*
 * Orders Conversation objects by date, newest first, by swapping the arguments given to
 * compareValues.
 */
package com.torrofen.printhand

import com.torrofen.printhand.MessagesPickerActivity.Conversation

class ConversationDateReverseComparator : Comparator<Any> {
    override fun compare(o1: Any, o2: Any) =
        compareValues((o2 as Conversation).date, (o1 as Conversation).date)
}
