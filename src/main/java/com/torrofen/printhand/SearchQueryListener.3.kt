/*
 * Filters search submissions. A query shorter than three characters is consumed, while a longer
 * one clears the shared flag and removes focus from the search view.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SearchQueryListener(private val flag: BooleanRef, private val searchView: SearchView) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String?): Boolean {
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {

        // Returning true marks the submit as handled, so "ab" stops here while "abc" goes on to
        // the SearchView's default submit action.
        val result = query == null || query.length < 3

        if (!result) {
            flag.element = false
            searchView.clearFocus()
        }

        return result
    }
}
