package com.torrofen.printhand

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: (T) -> Unit): Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Equality follows the wrapped function, so a new wrapper around the same function counts as
     * the same observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>) return false
        if (other !is FunctionObserver<*>) return false
        return function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
