/*
 * Orders folder items by modifiedAt, largest first, by swapping the arguments to compareValues;
 * null items throw.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFolder

class ItemNameComparatorDesc : Comparator<ItemFolder?> {
    override fun compare(o1: ItemFolder?, o2: ItemFolder?): Int {
        return compareValues(o2!!.modifiedAt, o1!!.modifiedAt)
    }
}
