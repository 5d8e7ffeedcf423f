/*
 * Runs one of three fixed actions on an untyped target, chosen by kind, so one class can serve as
 * several zero-argument callbacks. Kind 0 returns the first KType's classifier, 1 returns true,
 * and any other kind returns Unit. The target must have the type its kind expects, or the cast
 * throws.
 */
package app.serial2

import androidx.lifecycle.lifecycleScope
import app.feature.LayerCoroutine
import app.velnetra.StakeoutSheet
import app.quadevan.FeatureListSidebarFragment
import kotlin.reflect.KType

class ActionFunction(val target: Any, val kind: Int) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> ((target as ArrayList<*>).get(0) as KType).classifier
        1 -> {
            val fragment = target as FeatureListSidebarFragment
            // The !! throws when no layer is selected, and in that case nothing is launched.
            val layerId = fragment.getSelectedLayer()!!.uuid
            fragment.activity?.let {
                o.e0_2.g(it.lifecycleScope, null, null, LayerCoroutine(fragment, layerId, null, 8), 3)
            }
            true
        }
        else -> {
            val sheet = target as StakeoutSheet
            sheet.updateSettingsLabel()
            sheet.recalculate()
            Unit
        }
    }
}
