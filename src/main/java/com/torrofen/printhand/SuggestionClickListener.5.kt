/*
 * Handles a tapped suggestion by moving the suggestions cursor to its row, placing that row's text
 * in the SearchView without submitting, then clearing the shared flag and focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SuggestionClickListener(private val view: SearchView, private val flag: BooleanRef) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int) = false

    override fun onSuggestionClick(position: Int): Boolean {
        view.suggestionsAdapter.cursor?.apply {
            if (moveToPosition(position)) {
                view.suggestionsAdapter.convertToString(this)?.let {
                    view.setQuery(it, false)
                    flag.element = false
                    view.clearFocus()
                }
            }
        }
        // False lets SearchView also run its default suggestion handling.
        return false
    }
}
