/*
 * Sorts folders by name in ascending order using the supplied string comparator, with the
 * arguments in their given order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import java.util.Comparator

class ItemKeyComparator(private val comparator: Comparator<in String>) : Comparator<ItemFolder> {
    override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
        return comparator.compare(o1.name, o2.name)
    }
}
