package app.quadevan

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import app.callbacks.LoadingDialogs
import app.data.model.Feature
import app.db.GeometryType
import app.geo.GeoUtils
import java.util.UUID
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.tracks.TrackFeatureRecorderService
import tracking.FeatureTracking

/**
 * Buttons of the record-feature sidebar. kind 0 and 6 close the sidebar, 1 restarts averaging,
 * 2 records the current position, 3 starts or stops feature tracking, 4 continues the selected
 * feature in drawing mode and 5 locks or unlocks the attribute values.
 */
class ToolbarClickListener(private val owner: RecordFeatureSidebarFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0, 6 -> owner.listener?.let { (it as MainActivity).closeSidebarFragment(true) }
            1 -> owner.averager.reset()
            2 -> owner.recordFeature()
            3 -> {
                val context = owner.requireContext()
                val intent = Intent(context, TrackFeatureRecorderService::class.java)
                if (FeatureTracking.isTracking) {
                    // The service's onDestroy ends the recording; if it is not running, it is ended
                    // here.
                    if (!context.stopService(intent)) FeatureTracking.stopRecording()
                    return
                }
                val binding = owner.binding ?: return
                val layer = owner.getSelectedLayer() ?: return
                val db = LoadingDialogs.openProject.value ?: return
                val feature: Feature
                if (binding.rdoNew.isChecked) {
                    // A new feature is written without points, after the same name checks as
                    // recording, and the positions are added to it.
                    val name = binding.txtName.text.toString().trim()
                    if (name.isBlank()) {
                        owner.showToast(R.string.enter_feature_name)
                        return
                    }
                    if (GeoUtils.layerHasFieldNamed(db, layer.uuid, name)) {
                        owner.showToast(R.string.feature_name_exists)
                        return
                    }
                    feature = Feature(-1L, UUID.randomUUID().toString(), layer.uuid, name,
                        binding.txtRemarks.text.toString())
                    feature.toContentValues(db, false)
                    owner.attributeFragment?.saveFeature(feature.uuid)
                    owner.attributesViewModel.featureId = feature.uuid
                    owner.refreshFeatureSpinner()
                    binding.rdoExisting.isChecked = true
                } else {
                    feature = owner.getSelectedFeature() ?: run {
                        owner.showToast(R.string.please_select_feature)
                        return
                    }
                }
                FeatureTracking.startRecording(layer, feature, feature.getMaxSeq(db))
                ContextCompat.startForegroundService(context, intent)
            }
            4 -> {
                // The drawing tools take over the selected layer and feature.
                val activity = owner.requireActivity() as MainActivity
                val layer = owner.getSelectedLayer() ?: return
                val editor = activity.mapViewModel.pointEditor
                editor.selection.value = layer
                editor.feature.value =
                    if (layer.geometryType == GeometryType.Point) null else owner.getSelectedFeature()
                activity.closeSidebarFragment(true)
                activity.contentBinding.drawMenu.open(true)
            }
            else -> {
                val viewModel = owner.attributesViewModel
                viewModel.isLocked = !viewModel.isLocked
                (v as ImageButton).setImageResource(
                    if (viewModel.isLocked) R.drawable.baseline_lock_24 else R.drawable.baseline_unlock_24
                )
            }
        }
    }
}
