/*
 * Handles choices made in dialog lists. The kind number picks the action, and the index of the
 * clicked item is used on the stored list or array. Kind 0 deletes a track's points, kinds 1 and 2
 * copy the picked entry into a text field, kind 3 selects a feature layer for editing, and any
 * other kind opens a picked map entity.
 */
package app.map

import app.callbacks.requireValue
import android.content.DialogInterface
import android.widget.Toast
import app.data.model.FeatureLayer
import app.data.model.Track
import app.db.GeometryType
import app.db.ProjectDatabase
import app.callbacks.LoadingDialogs
import app.geo.GeoUtils
import app.map.editor.EditMode
import app.map.editor.MapEditController
import app.map4.MapEntityInfoPointer
import app.map4.MapViewModel
import dialogs.NtripConnectionDialog
import app.project.db.WmsLayerInfo
import tracking.TrackRecorder
import app.layers2.AddWmsLayerDialog
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class DialogClickListener :
    DialogInterface.OnClickListener {

    /**
     * 0 deletes a track, 1 picks an NTRIP mountpoint, 2 picks a WMS layer name, 3 picks a layer to
     * edit, and any other value opens an entity.
     */
    val kind: Int
    val target: Any
    val extra: Any

    constructor(
        kind: Int,
        target: Any,
        extra: Any
    ) {
        this.kind = kind
        this.target = target
        this.extra = extra
    }

    override fun onClick(
        di: DialogInterface?,
        i: Int
    ) {
        return when (kind) {
            0 -> {
                val track = target as Track
                val fragment = extra as TrackInfoFragment
                // If no project is open, nothing is deleted and no toast is shown.
                val db = LoadingDialogs.openProject.value
                if (db != null) {
                    // Recording is stopped first when the track being deleted is the one currently
                    // recording.
                    if (TrackRecorder.currentTrack?.uuid ==
                        track.uuid
                    )
                        TrackRecorder.stopRecording()
                    track.deletePoints(db)
                    // The layer manager is refreshed so the map stops drawing the deleted points.
                    fragment.viewModel.layerManager.refresh()
                    Toast.makeText(
                        fragment
                            .requireContext(),
                        fragment.getString(
                            R.string.track_deleted
                        ),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    (fragment.listener as MainActivity?)?.closeSidebarFragment(true)
                }
                Unit
            }

            1 -> {
                val array = target as Array<CharSequence>
                val dialog = extra as NtripConnectionDialog
                // i indexes the array directly, so the array must be in the same order as the
                // dialog's items.
                dialog.binding.txtMountpoint.setText(array[i])
                Unit
            }
            2 -> {
                val fragment = target as AddWmsLayerDialog
                val list = extra as ArrayList<*>
                (fragment.binding.txtWmsName as TextInputEditText).setText((list[i] as WmsLayerInfo).layerName)
                Unit
            }
            3 -> {
                val list = target as ArrayList<*>
                val controller = extra as MapEditController
                val selectedUuid = (list[i] as FeatureLayer).uuid
                // This returns the first layer with the picked uuid, so if uuids repeat, the
                // earliest entry wins.
                val feature = list.first {
                    (it as FeatureLayer).uuid == selectedUuid
                } as FeatureLayer
                // postValue delivers these two updates later on the main thread, while
                // feature.value below is set at once.
                controller.tool.postValue(EditMode.NONE)
                controller.selection.postValue(feature)
                if (feature.geometryType != GeometryType.Point) {
                    // Picking the layer whose feature is already loaded clears that feature and
                    // returns.
                    if ((controller.feature.value)?.layerId == selectedUuid) {
                        controller.feature.value = null
                        return
                    }
                    val liveData = LoadingDialogs.openProject
                    // Falls back to requireValue when the live data holds no value yet.
                    val database = liveData.value
                        ?: liveData.requireValue() as ProjectDatabase
                    // Loads the layer's first feature, or null when the layer has none.
                    controller.feature.value =
                        GeoUtils.loadFeaturesForLayer(
                            database,
                            feature.uuid
                        ).firstOrNull()
                } else {
                    // Point layers never preload a feature.
                    controller.feature.value = null
                }
                Unit
            }

            else -> {
                val viewmodel = target as MapViewModel
                val array = extra as ArrayList<*>
                // The entity is opened through the view model using the pointer at the picked
                // index.
                viewmodel.openEntity(array[i] as MapEntityInfoPointer)
                Unit
            }
        }
    }
}
