/*
 * Reacts to search box typing: submits keep default handling, and three or more characters clear
 * the shared flag and drop focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class QueryTextListener(
    private val booleanRef: Ref.BooleanRef,
    private val view: SearchView
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?) = false

    /**
     * Null counts as length 0; "ab" returns true (handled), while "abc" returns false and runs the
     * clear.
     */
    override fun onQueryTextChange(newText: String?): Boolean =
        ((newText?.length ?: 0) < 3)
            .also {
                if (!it) {
                    booleanRef.element = false
                    view.clearFocus()
                }
            }
}
