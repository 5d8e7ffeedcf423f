package app.map4

import androidx.lifecycle.lifecycleScope
import app.callbacks.TrackRefreshCoroutine
import app.coroutine.CoroutineLauncher
import np.com.softwel.swmaps.MainActivity
import tracking.AttributesFragment

/**
 * Only refresh and layer changes do work; the lifecycle callbacks are no-ops.
 */
class MapLayerListener(private val mapViewModel: MapViewModel) : AttributesFragment {
    override fun onStart() {}
    override fun onPause() {}
    override fun onStop() {}
    override fun onRefresh() {
        val activity = mapViewModel.getActivityRef().get() as MainActivity? ?: return
        // The refresh is launched in the activity's lifecycle scope and is skipped when no
        // MainActivity is available.
        CoroutineLauncher.launch(activity.lifecycleScope, coroutine = TrackRefreshCoroutine(this))
    }

    override fun onLayersChanged() {
        mapViewModel.layerManager.refresh()
    }
}
