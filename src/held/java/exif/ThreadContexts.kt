/*
 * Saves and restores per-thread values held by a coroutine context's elements by folding the
 * context with three folding functions. The object returned by updateThreadContext must later go
 * to restoreThreadContext with the same context. That object is the NO_THREAD_ELEMENTS marker, a
 * ThreadState holding each element with its saved value, or the saved value of a lone element.
 */
package exif

import app.gnss.SwitchFunction
import kotlin.coroutines.CoroutineContext

object ThreadContexts {
    // Folded over the context by countThreadElements
    @JvmField
    val size = SwitchFunction(9)

    // Folded over the context to find the single element to restore
    @JvmField
    val createState = SwitchFunction(10)

    // Folded over the context into a new ThreadState
    @JvmField
    val updateState = SwitchFunction(11)

    // Marker returned when the context holds no thread elements
    @JvmField
    val NO_THREAD_ELEMENTS = ExifNode("NO_THREAD_ELEMENTS")

    /**
     * Folding starts from 0, so a context with none of these elements yields 0, which
     * updateThreadContext turns into the marker.
     */
    @JvmStatic
    fun countThreadElements(context: CoroutineContext): Any =
        context.fold(0, size)!!

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        // The marker means nothing was installed, so there is nothing to undo.
        if (oldState !== NO_THREAD_ELEMENTS) {
            if (oldState is ThreadState) {
                // Restore values for thread context elements, last one first
                oldState.elements.indices.reversed().forEach { i ->
                    val element = oldState.elements[i]!!
                    val oldValue = oldState.values[i]
                    (element as Scope<Any?>).restore(oldValue)
                }
            } else {
                // Single element, not a thread state
                val state = context.fold(null, createState) as Scope<Any?>
                state.restore(oldState)
            }
        }
    }

    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
        // A non-null oldState is a count or element found earlier, which lets the caller skip the
        // counting fold.
        val countOrElement = oldState ?: countThreadElements(context)
        if (countOrElement === 0) {
            return NO_THREAD_ELEMENTS

        }
        // Allocate the state of all thread context elements from this context
        return if (countOrElement is Int) {
            context.fold(ThreadState(countOrElement, context), updateState)
        } else {
            // Install a single coroutine thread context element
            (countOrElement as Scope<Any?>).updateThreadContext(context)
        }
    }
}
