/*
 * Copies a clicked suggestion into the SearchView without submitting it, then clears the shared
 * openingFromBack flag and focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SuggestionClickListener(
    private val searchView: SearchView,
    private val openingFromBack: BooleanRef
) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    override fun onSuggestionClick(position: Int): Boolean {
        val cursor = searchView.suggestionsAdapter.cursor
        // moveToPosition fails for an out-of-range position, and the click then leaves the view
        // untouched.
        if (cursor != null && cursor.moveToPosition(position)) {
            val suggestion = searchView.suggestionsAdapter.convertToString(cursor)
            if (suggestion != null) {
                searchView.setQuery(suggestion, false)
                openingFromBack.element = false
                searchView.clearFocus()
            }
        }
        // Returning false lets the SearchView still run its default suggestion handling.
        return false
    }
}
