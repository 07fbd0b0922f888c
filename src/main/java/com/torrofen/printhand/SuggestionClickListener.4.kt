/*
 * Fills the search box with the text of a clicked suggestion without submitting it, then resets
 * the shared handled flag and drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SuggestionClickListener(
    private val searchView: SearchView,
    private val handled: Ref.BooleanRef,
) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int) = false

    override fun onSuggestionClick(position: Int): Boolean {
        val cursor = searchView.suggestionsAdapter.cursor
        // If the cursor is missing or the position lies outside it, nothing changes.
        if (cursor != null && cursor.moveToPosition(position)) {
            val suggestion = searchView.suggestionsAdapter.convertToString(cursor)
            if (suggestion != null) {
                searchView.setQuery(suggestion, false)
                handled.element = false
                searchView.clearFocus()
            }
        }
        // Returning false lets SearchView apply its own suggestion handling too.
        return false
    }
}
