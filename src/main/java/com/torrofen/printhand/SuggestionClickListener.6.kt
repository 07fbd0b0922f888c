/*
 * When a suggestion is clicked, this reads that row from the adapter's cursor and puts its text
 * into the query without submitting it. It then clears the shared flag and removes focus from the
 * search view.
 */
package com.torrofen.printhand

import android.database.Cursor
import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SuggestionClickListener(
    private val searchView: SearchView,
    private val flag: BooleanRef
) : SearchView.OnSuggestionListener {

    override fun onSuggestionSelect(i: Int): Boolean {
        return false
    }

    override fun onSuggestionClick(i: Int): Boolean {
        val cursor: Cursor? = searchView.suggestionsAdapter.cursor
        // If the cursor is null or the index is outside its rows, nothing changes.
        if (cursor != null && cursor.moveToPosition(i)) {
            searchView.suggestionsAdapter.convertToString(cursor)?.let { text ->
                searchView.setQuery(text, false)
                flag.element = false
                searchView.clearFocus()
            }
        }
        // Returning false keeps the SearchView's default handling of the suggestion click.
        return false
    }
}
