package com.torrofen.printhand

import androidx.recyclerview.selection.ItemKeyProvider

// Provides quick lookup between list positions and scanned page file names.
class FileNameIndexer(
    private val activity: ScanActivity
) : ItemKeyProvider<String>(0) {
    override fun getPosition(key: String): Int {
        return findPositionByName(key)
    }

    override fun getKey(position: Int): String? {
        // The add tile has no key, so it can never be selected.
        return (activity.pageItems[position] as? ScanActivity.ScannedPage)?.file?.name
    }

    // Finds the adapter position of the page with the given file name.
    fun findPositionByName(name: String): Int {
        activity.pageItems.forEachIndexed { index, item ->
            if ((item as? ScanActivity.ScannedPage)?.file?.name == name) {
                return index
            }
        }
        return -1
    }
}
