/*
 * Orders file items by modifiedAt, smallest first, using compareValues; a null item throws.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFile

class FolderNameComparatorAsc : Comparator<ItemFile?> {
    override fun compare(o1: ItemFile?, o2: ItemFile?): Int {
        return compareValues(o1!!.modifiedAt, o2!!.modifiedAt)
    }
}
