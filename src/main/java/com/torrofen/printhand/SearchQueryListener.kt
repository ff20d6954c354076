/*
 * Handles search text changes: once the text reaches three characters, the search is marked closed
 * and the view drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchQueryListener(
    private val searchOpen: Ref.BooleanRef,
    private val view: SearchView,
) :
    SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?) = false

    override fun onQueryTextChange(newText: String?): Boolean {
        // Null counts as too short: "ab" (length 2) returns true untouched, while "abc" closes the
        // search and returns false.
        val disableSuggestions = newText?.length?.run { this < 3 } ?: true

        if (!disableSuggestions) {
            searchOpen.element = false

            view.clearFocus()
        }

        return disableSuggestions
    }
}
