/*
 * Sorts files by name in ascending order using the supplied string comparator; under natural
 * order, "a" comes before "b".
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import java.util.Comparator

class FolderKeyComparator(private val comparator: Comparator<in String>) : Comparator<ItemFile> {
    override fun compare(o1: ItemFile, o2: ItemFile): Int {
        return comparator.compare(o1.name, o2.name)
    }
}
