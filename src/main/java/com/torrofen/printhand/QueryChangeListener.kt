/*
 * Handles search submissions and accepts only queries of three or more characters.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class QueryChangeListener(
    private val handled: Ref.BooleanRef,
    private val searchView: SearchView,
) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?) = false

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true for null or short queries marks them consumed. A longer query clears
        // handled and focus, then returns false.
        val result = query == null || query.length < 3
        if (!result) {
            handled.element = false
            searchView.clearFocus()
        }
        return result
    }
}
