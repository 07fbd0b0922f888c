/*
 * Fills the search box with a clicked suggestion, clearing the shared focus flag first so the
 * activity's focus listener leaves the text alone.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SuggestionClickListener internal constructor(
  private val view: SearchView,
  private val searchFocus: Ref.BooleanRef
) : SearchView.OnSuggestionListener {

  override fun onSuggestionSelect(position: Int): Boolean {
    return false
  }

  override fun onSuggestionClick(position: Int): Boolean {
    view.suggestionsAdapter.cursor?.let { cursor ->
      if (cursor.moveToPosition(position)) {
        view.suggestionsAdapter.convertToString(cursor)?.let { text ->
          view.setQuery(text, false)
          searchFocus.element = false
          view.clearFocus()
        }
      }
    }
    // False lets SearchView go on with its own click handling.
    return false
  }

}
