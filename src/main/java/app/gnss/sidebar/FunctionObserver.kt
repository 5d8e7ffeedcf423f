/*
 * Wraps one of several callback objects as a LiveData Observer: each public constructor stores the
 * callback with a kind code, and onChanged casts it back by that code and passes the new value on.
 * Equality and hashing follow the wrapped callback alone.
 */
package app.gnss.sidebar

import androidx.lifecycle.Observer
import app.serial.DispatchFunction1
import app.sidebar.ProjectSidebarAction
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver private constructor(
    private val kind: Int,
    private val function: Any,
) : Observer<Any?>, FunctionAdapter {
    constructor(function: ActionDispatcher) : this(0, function)
    constructor(function: DispatchFunction1) : this(1, function)
    constructor(function: DispatchFunction1, tag: Byte) : this(2, function)
    constructor(function: ProjectSidebarAction) : this(3, function)

    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter)
            function == other.getFunctionDelegate()
        else
            false
    }

    override fun getFunctionDelegate(): Function<*> = function as Function<*>

    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: Any?) {
        // Kinds 1 and 2 both invoke a DispatchFunction1; the Byte-tagged constructor changes only
        // the stored code.
        when (kind) {
            0 -> (function as ActionDispatcher).invoke(value)
            1 -> (function as DispatchFunction1).invoke(value)
            2 -> (function as DispatchFunction1).invoke(value)
            else -> (function as ProjectSidebarAction).invoke(value)
        }
    }
}
