/*
 * Puts a clicked suggestion's text into the search box without submitting it, then clears the
 * shared search flag and drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SuggestionClickListener(private val searchView: SearchView, private val isSearch: Ref.BooleanRef) : SearchView.OnSuggestionListener {
	
	override fun onSuggestionSelect(position: Int) = false
	
	override fun onSuggestionClick(position: Int): Boolean {
		val cursor = searchView.suggestionsAdapter.cursor
		
		if (cursor != null && cursor.moveToPosition(position)) {
			val suggestion = searchView.suggestionsAdapter.convertToString(cursor)
			
			if (suggestion != null) {
				searchView.setQuery(suggestion, false)
				isSearch.element = false
				searchView.clearFocus()
			}
		}
		
		// Returning false leaves SearchView's default suggestion-click handling in place as well.
		return false
	}
}
