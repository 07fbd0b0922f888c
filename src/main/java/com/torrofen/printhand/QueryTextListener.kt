/*
 * Reacts to search text changes: once at least three characters are typed, it clears the shared
 * openingFromBack flag and drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class QueryTextListener(
    private val openingFromBack: BooleanRef,
    private val searchView: SearchView
) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null query or "ab" returns true; "abc" returns false.
        val empty = newText == null || newText.length < 3
        if (!empty) {
            openingFromBack.element = false
            searchView.clearFocus()
        }
        return empty
    }
}
