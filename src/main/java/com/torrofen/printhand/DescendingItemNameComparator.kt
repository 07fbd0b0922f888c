/*
 * Sorts folders by date, greatest value first, because the two dates are passed to compareValues
 * in swapped order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import java.util.Comparator

class DescendingItemNameComparator : Comparator<ItemFolder> {
    override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
        return compareValues(o2.date, o1.date)
    }
}
