/*
 * Orders file items by modifiedAt, largest first, by swapping the arguments to compareValues; null
 * items throw.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.ItemFile

class FolderNameComparatorDesc : Comparator<ItemFile?> {
    override fun compare(o1: ItemFile?, o2: ItemFile?): Int {
        return compareValues(o2!!.modifiedAt, o1!!.modifiedAt)
    }
}
