package app.gnss2

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.data.model.AttributeField
import app.data.model.Feature
import kotlin.coroutines.CoroutineContext
import app.map.editor.MapEditController
import app.attributes.LayerSettingsFragment
import app.coroutine.h1_2
import app.coroutine.i1_2
import app.coroutine.k_2
import app.coroutine.q1
import s.r_2
import exif.u_2

/**
 * kind selects the behaviour; owner and arguments are cast unchecked, so a mismatched type throws
 * ClassCastException.
 */
class DispatchFunction(val owner: Any, val kind: Int) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            // Kind 0 is the NmeaOutput buffer handler; counts are dropped while no listener is
            // set.
            0 -> {
                val r = owner as NmeaOutput
                p1 as Int
                p2 as Long
                r.listener?.onStatus(p1, p2)
                return Unit
            }

            1 -> {
                val r = owner as MapEditController
                p1 as Feature
                p2 as Boolean
                r.feature.value = p1
                return Unit
            }

            2 -> {
                val r = owner as LayerSettingsFragment
                p1 as AttributeField
                p2 as Boolean
                // p2 true moves the field one place earlier, false one later. With 5 items, seq 4
                // moving later gives 5, clamped to 4, so the field swaps with itself.
                var next = if (p2) p1.seq - 1 else p1.seq + 1
                if (next < 0) next = 0
                if (next > r.attributeListAdapter.items.size - 1) next = r.attributeListAdapter.items.size - 1
                // Swap positions with the attribute currently at the target position
                for (x in r.attributeListAdapter.items) {
                    if (x.seq == next) {
                        x.seq = p1.seq
                        p1.seq = next
                        // Both fields are saved after swapping seq values, so the stored order
                        // stays consistent.
                        x.save(LoadingDialogs.messageLiveData.value ?: LoadingDialogs.messageLiveData.requireValue() as ProjectDatabase)
                        p1.save(LoadingDialogs.messageLiveData.value ?: LoadingDialogs.messageLiveData.requireValue() as ProjectDatabase)
                        break
                    }
                }
                // The adapter is refreshed even when no field matched.
                r.attributeListAdapter.notifyChanged()
                return Unit
            }

            else -> {
                val r = owner as r_2
                // p1 is a running count and p2 one context element; an element that differs from
                // the one in r.b yields Int.MIN_VALUE.
                var result = p1 as Int
                val c = p2 as CoroutineContext.Element
                val key = c.key
                val expectedElement = r.b[key]
                if (key === h1_2.a) {
                    val expectedJob = expectedElement as i1_2?
                    var actualJob: i1_2? = c as i1_2
                    // Walk up the parents of scoped coroutines until the expected job is reached
                    while (true) {
                        if (actualJob == null) break
                        if (actualJob === expectedJob || actualJob !is u_2) break
                        actualJob = (q1.b.get(actualJob) as k_2?)?.parent
                    }
                    // Throws IllegalStateException when the parent walk ends without reaching the
                    // expected job.
                    check(actualJob === expectedJob) { "Flow invariant is violated:\n" +
                                "\t\tEmission from another coroutine is detected.\n" +
                                "\t\tChild of $actualJob, expected child of $expectedJob.\n" +
                                "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'" }
                    // The count grows only when an expected job exists: result 2 stays 2 with
                    // none, and becomes 3 otherwise.
                    return if (expectedJob == null) result else result + 1
                } else {
                    result = if (c !== expectedElement) Int.MIN_VALUE else result + 1
                    return result
                }
            }
        }
    }
}
