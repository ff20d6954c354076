package com.torrofen.printhand

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Lets a plain function act as an Observer; equality and hash follow the wrapped function
internal class FunctionObserverWrapper<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun onChanged(t: T) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        // A fresh wrapper around the same function equals one already registered; other observers
        // never match.
        if (other is Observer<*> && other is FunctionAdapter)
            return getFunctionDelegate() == other.getFunctionDelegate()
        return false
    }

    /**
     * Must hash the same function that equals compares.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
