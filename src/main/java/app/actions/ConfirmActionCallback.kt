/*
 * Turns a confirmed sidebar choice into work: action 1 starts a deletion coroutine, and every
 * other action value does nothing.
 */
package app.actions

import androidx.lifecycle.lifecycleScope
import app.feature.deleteAllFeaturesInLayer
import app.quadevan.FeatureListSidebarFragment
import kotlinx.coroutines.launch

/**
 * Runs a confirmed action of the feature-list sidebar. Action 1 deletes every feature of the
 * layer selected in the sidebar; nothing happens when no layer is selected.
 */
class ConfirmActionCallback(private val owner: FeatureListSidebarFragment, private val action: Int) : () -> Unit {
    override fun invoke() {
        when (action) {
            1 -> {
                val layer = owner.getSelectedLayer() ?: return
                // The coroutine runs in the fragment's lifecycleScope, so it is cancelled if that
                // lifecycle is destroyed before the deletion ends.
                owner.lifecycleScope.launch { deleteAllFeaturesInLayer(owner, layer.uuid) }
            }
        }
    }
}
