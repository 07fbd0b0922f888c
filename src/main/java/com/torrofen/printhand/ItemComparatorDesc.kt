/*
 * Sorts folder items by name, descending, by swapping the arguments to the supplied comparator;
 * null items throw.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFolder

class ItemComparatorDesc(private val comparator: Comparator<String>) :
    Comparator<ItemFolder?> {
    override fun compare(o1: ItemFolder?, o2: ItemFolder?): Int {
        return comparator.compare(o2!!.name, o1!!.name)
    }
}
