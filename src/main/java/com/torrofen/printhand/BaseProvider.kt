/*
 * Search suggestion provider base that keeps each authority's recent queries in a database file of
 * its own. attachInfo hands the platform a context that prefixes database names with the
 * authority. The setup helpers register the authority in query-only mode. saveQuery sends a query
 * to the provider under the given authority, which stores it in its prefixed file.
 */
package com.torrofen.printhand

import android.content.Context
import android.content.ContextWrapper
import android.content.SearchRecentSuggestionsProvider
import android.content.pm.ProviderInfo
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.provider.SearchRecentSuggestions
import java.io.File

/**
 * Base of the pickers' search suggestion providers: recent queries, stored per provider authority.
 * Each subclass sets up its authority in onCreate and saves the queries its screen submits.
 */
open class BaseProvider : SearchRecentSuggestionsProvider() {

    /**
     * The platform keeps recent queries in one database file of the app, whatever the authority;
     * this provider's file is named after its authority, so each keeps its own queries.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        // The wrapped context must be in place here, because the provider's onCreate, run from
        // attachInfo, opens its database through this context.
        super.attachInfo(object : ContextWrapper(context) {
            // For authority a.b and database name n, both lookups use a.b.n; wrapping both keeps
            // the prefix whichever call opens the file.
            override fun getDatabasePath(name: String): File = super.getDatabasePath("${info.authority}.$name")

            override fun openOrCreateDatabase(name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?,
                                              errorHandler: DatabaseErrorHandler?): SQLiteDatabase =
                super.openOrCreateDatabase("${info.authority}.$name", mode, factory, errorHandler)
        }, info)
    }

    /** Sets this provider up for recent queries under [authority]. */
    protected fun setupSuggestions(authority: String) {
        setupSuggestions(authority, MODE)
    }

    /** Other names the pickers' providers call [setupSuggestions] by. */
    protected fun setDefaultQuery(authority: String) = setupSuggestions(authority)
    protected fun setAuthority(authority: String) = setupSuggestions(authority)
    protected fun registerAuthority(authority: String) = setupSuggestions(authority)

    companion object {
        // Query-only mode: each entry is just the query text, which is why saveQuery passes null
        // as the second line. The provider and SearchRecentSuggestions must use the same mode.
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
