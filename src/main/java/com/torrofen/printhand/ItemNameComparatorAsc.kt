package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFolder

/**
* Orders folders by their modifiedAt value, ascending.
*/
class ItemNameComparatorAsc : Comparator<ItemFolder?> {
    override fun compare(o1: ItemFolder?, o2: ItemFolder?): Int {
        // Despite the class name, this compares modifiedAt rather than name; a null item throws.
        return compareValues(o1!!.modifiedAt, o2!!.modifiedAt)
    }
}
