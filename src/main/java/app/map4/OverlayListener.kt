/*
 * Reacts to a change in the tracked selection by loading the selected feature on the activity's
 * lifecycle scope; attach and detach events are ignored. Nothing is launched when the activity,
 * the selected feature or the selected layer is missing.
 */
package app.map4

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.feature.FeatureLoadLambda
import np.com.softwel.swmaps.MainActivity
import tracking.FeatureTracking
import tracking.FeatureTrackingListener

class OverlayListener(val mapViewModel: MapViewModel) : FeatureTrackingListener {
    override fun onAttached() {}

    override fun onDetached() {}

    override fun onSelectionChanged() {
        val activity = mapViewModel.activityRef.get() as MainActivity? ?: return
        val selectedFeatureId = FeatureTracking.selectedFeature?.uuid ?: return
        val uuid = FeatureTracking.selectedLayer?.uuid ?: return
        // Passes the layer uuid before the feature uuid.
        activity.lifecycleScope.launch(block = FeatureLoadLambda(this@OverlayListener, uuid, selectedFeatureId, 2))
    }
}
