/*
 * Wraps a lambda as a LiveData Observer that compares equal by the wrapped function, so another
 * wrapper around the same lambda matches it.
 */
package com.torrofen.printhand

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> =
        function

    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>) return false
        if (other is FunctionObserver<*>) return function == other.function
        // Other observers match only when they are function adapters exposing an equal delegate.
        return other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
