/*
 * Gates search submits by length, working with the focus flag the activity's focus listener reads.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchQueryListener internal constructor(
  private val searchFocus: Ref.BooleanRef,
  private val view: SearchView
) : SearchView.OnQueryTextListener {

  override fun onQueryTextChange(newText: String?): Boolean {
    return false
  }

  override fun onQueryTextSubmit(query: String?): Boolean {
    val tooShortQuery = query == null || query.length < 3
    if (!tooShortQuery) {
      searchFocus.element = false
      view.clearFocus()
    }
    // True consumes the submit, so "hp" starts no search.
    return tooShortQuery
  }

}
