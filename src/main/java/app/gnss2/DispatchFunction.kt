/*
 * Acts as a two-argument callback whose behaviour is chosen by kind, with the owner cast to match.
 * Kind 0 forwards an Int and Long status from an NmeaOutput to its listener, kind 1 stores a
 * Feature into a MapEditController, and kind 2 moves an attribute field one place up or down in a
 * LayerSettingsFragment list. Every branch returns Unit.
 */
package app.gnss2

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.data.model.AttributeField
import app.data.model.Feature
import app.map.editor.MapEditController
import app.attributes.LayerSettingsFragment

class DispatchFunction(val owner: Any, val kind: Int) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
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
                // p2 true moves the field up; for example, seq 3 targets 2. Clamping to 0..size-1
                // means moving the first field up finds the field itself, so it swaps with itself
                // and stays put.
                var next = if (p2) p1.seq - 1 else p1.seq + 1
                if (next < 0) next = 0
                if (next > r.attributeListAdapter.items.size - 1) next = r.attributeListAdapter.items.size - 1
                // Swap positions with the attribute currently at the target position
                for (x in r.attributeListAdapter.items) {
                    if (x.seq == next) {
                        x.seq = p1.seq
                        p1.seq = next
                        // Both fields are saved to the open project database, and requireValue is
                        // consulted only when that value is null.
                        x.save(LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase)
                        p1.save(LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase)
                        break
                    }
                }
                // The list refreshes even when no field holds the target seq, in which case no seq
                // values change.
                r.attributeListAdapter.refresh()
                return Unit
            }

            // The remaining kind was kotlinx-coroutines' flow-invariant check; nothing builds it.
            else -> return Unit
        }
    }
}
