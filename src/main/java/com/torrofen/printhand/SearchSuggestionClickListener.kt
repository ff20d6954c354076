/*
 * Copies a clicked suggestion's text into the search view without submitting it, then marks the
 * search closed and clears focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchSuggestionClickListener(private val view: SearchView, private val searchOpen: Ref.BooleanRef) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int) = false

    override fun onSuggestionClick(position: Int): Boolean {
        val cursor = view.suggestionsAdapter.cursor

        if (cursor?.moveToPosition(position) == true) {
            val selection = view.suggestionsAdapter.convertToString(cursor)

            selection?.run {
                view.setQuery(this, false)

                searchOpen.element = false

                view.clearFocus()
            }
        }

        // Returning false leaves SearchView's own click handling to run after this.
        return false
    }
}
