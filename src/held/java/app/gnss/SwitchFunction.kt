/*
 * Runs one of several fixed two-argument bodies chosen by kind, first casting the untyped
 * arguments to the types that body expects, so a wrong type or a null for a non-null type makes
 * the cast throw. Kinds 5 and 8 to 11 act as fold steps: obj is the running value, element is the
 * current context element, and the return value is what the next step gets as obj.
 */
package app.gnss

import app.data.model.AttributeField
import app.data.model.Feature
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import app.coroutine.ThreadContextElement
import exif.d0_2

/**
 * Several two-argument lambdas merged into one class; [kind] selects which body runs.
 */
class SwitchFunction(val kind: Int) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, element: Any?): Any? {
        when (kind) {
            0 -> {
                // Kinds 0, 1 and 4 only check the argument types and return Unit.
                obj as Int
                element as Long
                return Unit
            }
            1 -> {
                obj as AttributeField
                element as Boolean
                return Unit
            }
            2 -> return CombinedContext.d(obj as String, element as CoroutineContext.Element)
            3 -> return CoroutineContext.DefaultImpls.a(obj as CoroutineContext, element as CoroutineContext.Element)
            4 -> {
                obj as Feature
                element as Boolean
                return Unit
            }
            5 -> {
                val flag = obj as Boolean
                element as CoroutineContext.Element?
                return flag
            }
            // Kinds 6 and 7 run the same body and return obj with element added.
            6 -> return (obj as CoroutineContext).plus(element as CoroutineContext.Element)
            7 -> return (obj as CoroutineContext).plus(element as CoroutineContext.Element)
            8 -> {
                // The count rises by one for every element, null included, so 0 after three
                // elements gives 3.
                val count = obj as Int
                element as CoroutineContext.Element?
                return count + 1
            }
            9 -> {
                // Counts thread context elements; a zero count is replaced by the element itself.
                val contextElement = element as CoroutineContext.Element?
                var result = obj
                if (contextElement is ThreadContextElement<*>) {
                    // A running value that is not an Int counts as 1 and becomes 2, and 3 becomes
                    // 4. Elements that are not thread context elements leave obj untouched.
                    val count = (obj as? Int) ?: 1
                    result = if (count == 0) contextElement else count + 1
                }
                return result
            }
            10 -> {
                // Keeps the first thread context element found.
                var found = obj as ThreadContextElement<*>?
                val contextElement = element as CoroutineContext.Element?
                if (found == null) {
                    // Once found is set, later elements are ignored. An element that is not a
                    // thread context element leaves found null.
                    found = contextElement as? ThreadContextElement<*>
                }
                return found
            }
            11 -> {
                // Updates each thread context element and stores its previous value in the state.
                val state = obj as d0_2
                val contextElement = element as CoroutineContext.Element?
                if (contextElement is ThreadContextElement<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val threadElement = contextElement as ThreadContextElement<Any?>
                    // The value from u goes into b and the element into c at the same index d,
                    // which then advances, so the two arrays stay parallel. With d at 2, both land
                    // in slot 2 and d becomes 3.
                    val oldValue = threadElement.u(state.a)
                    val values = state.b
                    val index = state.d
                    values[index] = oldValue
                    val elements = state.c
                    state.d = index + 1
                    elements[index] = threadElement
                }
                return state
            }
            12 -> {
                val kClass = obj as KClass<*>
                val types = element as List<*>
                // The !! throws a NullPointerException when o returns null.
                val serializers = t4.l.o(d0.i_2.a, types, true)!!
                return t4.l.i(kClass, serializers, d4.p_2(types, 1))
            }
            else -> {
                val kClass = obj as KClass<*>
                val types = element as List<*>
                val serializers = t4.l.o(d0.i_2.a, types, true)!!
                // Differs from kind 12 only in passing 2 instead of 1 to p_2 and in wrapping a
                // non-null result with c. A null result is returned as null.
                val serializer = t4.l.i(kClass, serializers, d4.p_2(types, 2))
                return if (serializer != null) z.a_2.c(serializer) else null
            }
        }
    }
}
