package com.torrofen.printhand

import android.content.Context
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions

/**
 * Base of the pickers' search suggestion providers: recent queries, stored per provider authority.
 * Each subclass sets up its authority in onCreate and saves the queries its screen submits.
 */
open class BaseProvider : SearchRecentSuggestionsProvider() {

    /** Sets this provider up for recent queries under [authority]. */
    protected fun setupSuggestions(authority: String) {
        setupSuggestions(authority, MODE)
    }

    /** Other names the pickers' providers call [setupSuggestions] by. */
    protected fun setDefaultQuery(authority: String) = setupSuggestions(authority)
    protected fun setAuthority(authority: String) = setupSuggestions(authority)
    protected fun registerAuthority(authority: String) = setupSuggestions(authority)

    companion object {
        const val MODE = DATABASE_MODE_QUERIES

        /** Adds [query] to the recent queries of the provider under [authority]. */
        @JvmStatic
        fun saveQuery(context: Context, authority: String, query: String) {
            SearchRecentSuggestions(context, authority, MODE).saveRecentQuery(query, null)
        }

        @JvmStatic
        fun saveRecentQuery(context: Context, authority: String, query: String) = saveQuery(context, authority, query)
    }
}
