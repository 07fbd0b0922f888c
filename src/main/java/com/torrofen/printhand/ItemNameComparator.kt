/*
 * Sorts folders by date, smallest value first, by passing both dates to compareValues in their
 * given order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import java.util.Comparator

class ItemNameComparator : Comparator<ItemFolder> {
    override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
        return compareValues(o1.date, o2.date)
    }
}
