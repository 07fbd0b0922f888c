package com.torrofen.printhand

import android.content.Context
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions

/** Base of the pickers' search-suggestion providers: recent queries, kept per authority. */
open class BaseSuggestionsProvider : SearchRecentSuggestionsProvider() {

    /** Called from a subclass's onCreate, before super.onCreate(), with its authority. */
    protected fun setupSuggestions(authority: String) {
        setupSuggestions(authority, MODE)
    }

    companion object {
        const val MODE = DATABASE_MODE_QUERIES

        /** Stores [query] as a recent query of the provider at [authority]. */
        @JvmStatic
        fun saveQuery(context: Context, authority: String, query: String) {
            SearchRecentSuggestions(context, authority, MODE).saveRecentQuery(query, null)
        }
    }
}
