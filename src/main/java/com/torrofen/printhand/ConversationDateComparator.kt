/*
 * Orders Conversation objects ascending by date via compareValues; a non-Conversation argument
 * fails the cast.
 */
package com.torrofen.printhand

import com.torrofen.printhand.MessagesPickerActivity.Conversation

class ConversationDateComparator : Comparator<Any> {
    override fun compare(o1: Any, o2: Any) =
        compareValues((o1 as Conversation).date, (o2 as Conversation).date)
}
