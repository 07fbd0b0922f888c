/*
 * Sorts folder items by name, ascending, using the supplied string comparator; a null item throws.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFolder

class ItemComparatorAsc(private val comparator: Comparator<String>) :
    Comparator<ItemFolder?> {
    override fun compare(o1: ItemFolder?, o2: ItemFolder?): Int {
        return comparator.compare(o1!!.name, o2!!.name)
    }
}
