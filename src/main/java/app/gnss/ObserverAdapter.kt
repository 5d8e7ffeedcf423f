package app.gnss

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that forwards every value to [function]; two adapters are equal when they wrap the same function.
 */
class ObserverAdapter(val mode: Int, val function: Function1<Any?, Any?>) : Observer<Any?>, FunctionAdapter {

    /**
     * Equality and hashCode use only the wrapped function and ignore mode, so a new adapter around
     * the same function matches for removal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            function == other.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
