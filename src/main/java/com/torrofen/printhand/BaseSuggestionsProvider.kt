/*
 * Gives the pickers' recent-search providers one shared mode: query text only, with no second
 * line. That mode is used both to set up a provider and to save a query into it.
 */
package com.torrofen.printhand

import android.content.Context
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions

/**
 * Recent-search suggestions of the pickers' search boxes. Each picker's provider names its own
 * authority in onCreate, before the base onCreate runs.
 */
open class BaseSuggestionsProvider : SearchRecentSuggestionsProvider() {

    protected fun setupSuggestions(authority: String) {
        setupSuggestions(authority, DATABASE_MODE_QUERIES)
    }

    companion object {
        /** Remembers a submitted query under the provider of [authority]. */
        @JvmStatic
        fun saveQuery(context: Context, authority: String, query: String) {
            // The second line is passed as null to match the mode without two lines. The authority
            // must be one that a subclass set up.
            SearchRecentSuggestions(context, authority, DATABASE_MODE_QUERIES).saveRecentQuery(query, null)
        }
    }
}
