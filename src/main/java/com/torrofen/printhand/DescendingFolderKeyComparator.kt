/*
 * Sorts files by name in descending order by passing the two names to the supplied string
 * comparator in swapped order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import java.util.Comparator

class DescendingFolderKeyComparator(private val comparator: Comparator<in String>) : Comparator<ItemFile> {
    override fun compare(o1: ItemFile, o2: ItemFile): Int {
        return comparator.compare(o2.name, o1.name)
    }
}
