package app.map4

import androidx.lifecycle.lifecycleScope
import app.callbacks.LoadingDialogs
import app.callbacks.TrackRefreshCoroutine
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.MainActivity
import tracking.TrackRecorderListener

/**
 * Draws the recorded track as it grows and redraws the layers when the recording stops; the other
 * recorder events need nothing here.
 */
class MapLayerListener(val mapViewModel: MapViewModel) : TrackRecorderListener {
    override fun onRecordingStarted() {}
    override fun onStateChanged() {}
    override fun onColorChanged() {}
    override fun onPointAdded() {
        val activity = mapViewModel.activityRef.get() as MainActivity? ?: return
        // The refresh is launched in the activity's lifecycle scope and is skipped when no
        // MainActivity is available.
        activity.lifecycleScope.launch { TrackRefreshCoroutine(this@MapLayerListener, 3).run() }
    }

    override fun onRecordingStopped() {
        // The finished track is drawn, and found by a tap, with the saved tracks in place of the
        // live polyline.
        mapViewModel.layerManager.clearPolyline()
        mapViewModel.layerManager.layers.mapRenderer.loadTracks(LoadingDialogs.openProject.value, null)
        mapViewModel.layerManager.refresh()
    }
}
