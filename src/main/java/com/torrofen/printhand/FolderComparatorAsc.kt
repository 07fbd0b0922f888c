/*
 * Sorts file items by name, ascending, using the supplied string comparator; a null item throws.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFile

class FolderComparatorAsc(private val comparator: Comparator<String>) :
    Comparator<ItemFile?> {
    override fun compare(o1: ItemFile?, o2: ItemFile?): Int {
        return comparator.compare(o1!!.name, o2!!.name)
    }
}
