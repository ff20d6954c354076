/*
 * LiveData Observer around a lambda whose equality and hash follow the wrapped function, so two
 * adapters around equal functions count as the same observer, for example when calling
 * removeObserver.
 */
package com.torrofen.printhand

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataFunctionAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
	
	override fun getFunctionDelegate(): Function<*> = function
	override fun onChanged(value: Any?) = function(value)
	
	override fun equals(other: Any?): Boolean =
		if (other is Observer<*> && other is FunctionAdapter) {
			this.getFunctionDelegate() == other.getFunctionDelegate()
		} else false
	
	override fun hashCode() = getFunctionDelegate().hashCode()
}
