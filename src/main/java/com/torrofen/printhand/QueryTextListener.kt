/*
 * Handles search submits: text changes pass through unhandled, while an accepted submit of three
 * or more characters clears the shared search flag and drops focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class QueryTextListener(private val isSearch: Ref.BooleanRef, private val searchView: SearchView) : SearchView.OnQueryTextListener {
	
	override fun onQueryTextChange(newText: String?) = false
	
	// Queries shorter than 3 characters are consumed and not submitted
	override fun onQueryTextSubmit(query: String?) = (query == null || query.length < 3).also {
		if (!it) {
			isSearch.element = false
			searchView.clearFocus()
		}
	}
}
