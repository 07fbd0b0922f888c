package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SearchQueryListener(private val flag: BooleanRef, private val view: SearchView) : SearchView.OnQueryTextListener {
    /**
     * Returning false leaves a change to SearchView's default handling.
     */
    override fun onQueryTextChange(newText: String?) = false

    override fun onQueryTextSubmit(query: String?): Boolean {
        // A null query or one under 3 characters counts as handled and is not submitted. At 3 or
        // more, the flag is cleared, focus is dropped and SearchView sends the search.
        return (query == null || query.length < 3)
                .also { handled ->
                    if (!handled) {
                        flag.element = false
                        view.clearFocus()
                    }
                }
    }
}
