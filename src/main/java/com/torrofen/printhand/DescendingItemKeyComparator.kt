/*
 * Sorts folders by name in descending order by giving the supplied string comparator its two names
 * in reverse.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import java.util.Comparator

class DescendingItemKeyComparator(private val comparator: Comparator<in String>) : Comparator<ItemFolder> {
    override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
        return comparator.compare(o2.name, o1.name)
    }
}
