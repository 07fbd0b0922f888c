/*
 * Sorts file items by name, descending, by swapping the arguments to the supplied comparator; null
 * items throw.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFile

class FolderComparatorDesc(private val comparator: Comparator<String>) :
    Comparator<ItemFile?> {
    override fun compare(o1: ItemFile?, o2: ItemFile?): Int {
        return comparator.compare(o2!!.name, o1!!.name)
    }
}
