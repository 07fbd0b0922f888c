/*
 * Sorts files by size, smallest first, by passing both sizes to compareValues in their given
 * order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import java.util.Comparator

class FolderNameComparator : Comparator<ItemFile> {
    override fun compare(o1: ItemFile, o2: ItemFile): Int {
        return compareValues(o1.size, o2.size)
    }
}
