/*
 * Orders Conversation objects by companionsDisplayName with the supplied comparator, which must
 * accept null names.
 */
package com.torrofen.printhand

import com.torrofen.printhand.MessagesPickerActivity.Conversation

class ConversationNameComparator(val comparator: Comparator<String?>) : Comparator<Any> {
    override fun compare(o1: Any, o2: Any) =
        comparator.compare((o1 as Conversation).companionsDisplayName, (o2 as Conversation).companionsDisplayName)
}
