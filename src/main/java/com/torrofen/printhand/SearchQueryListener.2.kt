package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SearchQueryListener(private val flag: BooleanRef, private val view: SearchView) : SearchView.OnQueryTextListener {
    /**
     * Returning false leaves submit to SearchView's default handling.
     */
    override fun onQueryTextSubmit(query: String?) = false

    override fun onQueryTextChange(newText: String?): Boolean {
        // Null text or text under 3 characters counts as handled and changes nothing. At 3 or
        // more, the flag is cleared and focus is dropped.
        return (newText == null || newText.length < 3)
                .also { handled ->
                    if (!handled) {
                        flag.element = false
                        view.clearFocus()
                    }
                }
    }
}
