/*
 * Sorts files by size, largest first, because the two sizes are passed to compareValues in swapped
 * order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import java.util.Comparator

class DescendingFolderNameComparator : Comparator<ItemFile> {
    override fun compare(o1: ItemFile, o2: ItemFile): Int {
        return compareValues(o2.size, o1.size)
    }
}
