/*
 * Wraps a Kotlin function as a lifecycle Observer that passes each onChanged value to it.
 */
package com.torrofen.printhand

import androidx.lifecycle.Observer
import kotlin.Function as FunctionBase
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override val functionDelegate: FunctionBase<*>
        get() = function

    override fun onChanged(t: T) {
        function.invoke(t)
    }

    /**
     * Equality and hash depend only on the wrapped function, so two wrappers of one function
     * compare equal; any other object is unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
