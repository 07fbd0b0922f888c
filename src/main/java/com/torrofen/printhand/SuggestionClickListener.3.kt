/*
 * When a suggestion is tapped, moves the adapter cursor to that row and writes its string form
 * into the query without submitting, then clears the shared flag and drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SuggestionClickListener(
    private val view: SearchView,
    private val booleanRef: Ref.BooleanRef
) : SearchView.OnSuggestionListener {

    override fun onSuggestionSelect(i: Int) = false

    override fun onSuggestionClick(position: Int): Boolean {
        val cursor = view.suggestionsAdapter.cursor
        // A null cursor or a position past its end skips everything.
        if (cursor?.moveToPosition(position) == true) {
            view.suggestionsAdapter.convertToString(cursor)?.let {
                view.setQuery(it, false)
                booleanRef.element = false
                view.clearFocus()
            }
        }
        // Returns false even after handling, so the view's default suggestion handling still runs.
        return false
    }
}
