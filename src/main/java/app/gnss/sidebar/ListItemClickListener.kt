/*
 * One item-click listener shared by several lists. The type code picks a branch, and that branch
 * casts owner to the screen or binding it expects, so a mismatched owner throws
 * ClassCastException. The branches select GNSS devices, NTRIP credentials, layers and instrument
 * models, fill a name from a photo path, apply a coordinate system, and switch or open projects.
 * The default branch moves the map to a feature. Project changes go through the
 * LoadingDialogs.openProject LiveData, which always closes the old ProjectDatabase before
 * publishing the new one.
 */
package app.gnss.sidebar

import app.callbacks.requireValue
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.database.gnss.CrsDefinition
import app.database.gnss.NtripClientCredentials
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.gnss.GnssManager
import app.instrument.DialogClickListener
import app.instrument.InstrumentModelSheet
import app.layers3.LayerRef
import app.welvilix.LayersSidebarFragment
import app.maputil.toGeoBounds
import app.projects.ui.OpenProjectSheet
import app.quadevan.FeatureListSidebarFragment
import app.settings.CrsListFragment
import app.sidebar.ProjectSidebarFragment
import app.ui.binding.TextInputFormBinding
import instrument.connection.InstrumentConnectionLabel
import tracking.FeatureTracking
import tracking.TrackRecorder
import java.io.File
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * owner has no declared type, so each branch casts it. position indexes the owner's own adapter
 * list.
 */
class ListItemClickListener(
    private val owner: Any,
    private val type: Int
) : AdapterView.OnItemClickListener {

    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        when (type) {
            USB_DEVICE_ITEM_CLICK -> {
                val fragment = owner as GnssConnectionSidebarFragment
                with(fragment.instrumentListAdapter) {
                    // The selection key is the label's describe() text, the same key
                    // ConnectClickListener matches when it connects.
                    selectedId = (items[position] as InstrumentConnectionLabel).describe()
                    notifyDataSetChanged()
                }
                val selectedId = fragment.instrumentListAdapter.selectedId as String
                // The fragment is told about the key just stored, after the list is redrawn.
                fragment.selectInstrument(selectedId)
            }

            NTRIP_CREDENTIAL_ITEM_CLICK -> {
                val fragment = owner as NtripSidebarFragment
                // While a secondary connection is up, taps leave the credential selection
                // unchanged.
                if (!GnssManager.isSecondaryConnected()) {
                    val credential = fragment.adapter.items[position] as NtripClientCredentials
                    fragment.adapter.selectedId = credential.id
                    fragment.adapter.notifyDataSetChanged()
                }
            }

            INSTRUMENT_MODEL_ITEM_CLICK -> {
                val fragment = owner as InstrumentModelSheet
                // A group with more than one model opens a chooser dialog handled by
                // DialogClickListener. A group with exactly one model is selected directly, and an
                // empty group does nothing.
                val selectedModelListItem = fragment.groups.get(position)

                if (selectedModelListItem.models.size > 1) {
                    val items = selectedModelListItem.models.map { model ->
                        model.instrumentName
                    }.toTypedArray()
                    val builder = MaterialAlertDialogBuilder(fragment.requireContext())
                    val listener = DialogClickListener(
                        items,
                        fragment,
                        selectedModelListItem,
                        0
                    )
                    builder.apply {
                        setItems(items, listener)
                    }
                    val dialog = builder.create()
                    dialog.show()
                } else if (selectedModelListItem.models.size == 1) {
                    val selectedModel = selectedModelListItem.models.first()
                    fragment.selectModel(selectedModelListItem, selectedModel.instrumentName)
                }
            }

            LAYER_ITEM_SHOW_PROPERTIES -> {
                val fragment = owner as LayersSidebarFragment
                // position indexes visibleItems, the list the adapter currently shows; the !!
                // throws if the adapter is null.
                val layerRef = fragment.layerListAdapter!!.visibleItems[position] as LayerRef

                with(fragment.layerListAdapter!!) {
                    selectedName = layerRef.layerId
                    notifyDataSetChanged()
                }
            }

            PHOTO_SELECTION_DIALOG -> {
                val binding = owner as TextInputFormBinding
                val listView = binding.thirdLayout as ListView
                val path = listView.adapter.getItem(position) as String
                // An empty path is skipped. Otherwise the file name without its extension fills
                // the first field, so "/photos/IMG_01.jpg" gives "IMG_01".
                if (path != "") {
                    val file = File(path)
                    val name = file.nameWithoutExtension
                    (binding.firstLayout as TextInputEditText).setText(name)
                }
            }

            CRS_LIST_CLICK -> {
                val fragment = owner as CrsListFragment
                val crsDef = fragment.adapter
                    .items[position] as CrsDefinition
                val wktNameAndCode = crsDef.definition
                val projection = GeoUtils.parseCrs(wktNameAndCode)

                // A definition that gives no projection leaves it unchanged and keeps the list
                // open.
                if (projection != null) {
                    // The current open project is used, with requireValue() as the fallback when
                    // value is null.
                    val liveData = LoadingDialogs.openProject
                    val projectDatabase = liveData.value
                        ?: liveData.requireValue() as ProjectDatabase
                    projectDatabase.setProjection(projection)
                    // The list closes only after the projection has been stored on the project.
                    fragment.dismiss()
                }
            }

            SETTINGS_OPEN_PROJECT -> {
                val fragment = owner as ProjectSidebarFragment
                // Switching is refused while a track is recording or FeatureTracking.enabled is set,
                // but the toast only mentions recording.
                val canOpenProject =
                    !TrackRecorder.recording && !FeatureTracking.enabled

                if (canOpenProject) {
                    val project = fragment.adapter.projects[position]
                    // The previous project database is closed before the new one is created.
                    // postValue delivers the new one to observers later, while the preference
                    // below is written at once.
                    LoadingDialogs.openProject.value?.close()
                    val new = ProjectDatabase(project, false)
                    LoadingDialogs.openProject.postValue(new)
                    val lastOpenProjectPref = Prefs.prefs
                    // The chosen project name is recorded under LastOpenProject in the shared
                    // preferences.
                    lastOpenProjectPref.edit { putString("LastOpenProject", project) }

                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.cannot_change_project_while_track_is_recording,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            OPEN_PROJECT_ITEM_CLICK -> {
                val dialog = owner as OpenProjectSheet
                val selectedName = dialog.projects.get(position)
                LoadingDialogs.openProject.value?.close()
                val new = ProjectDatabase(selectedName, false)
                // Set at once (a tap runs on the main thread), so the startup dialog's callback
                // below already sees the opened project.
                LoadingDialogs.openProject.value = new
                val lastOpenProjectPref = Prefs.prefs
                lastOpenProjectPref.edit { putString("LastOpenProject", selectedName) }
                // callOnDismiss is set and the callback is invoked directly, both before dismiss()
                // runs.
                dialog.callOnDismiss = true
                dialog.onDismissCallback.invoke()
                dialog.dismiss()
            }

            else -> {
                // This default branch handles feature-list taps. Several points zoom the map view
                // to their bounding box, a single point centres the camera at zoom 21, and no
                // points leaves the map unchanged.
                val fragment = owner as FeatureListSidebarFragment
                val viewModel = fragment.viewModel
                val selectedFeature = fragment.featureListAdapter.features[position]
                val liveData = LoadingDialogs.openProject
                val projectDb = liveData.value
                    ?: liveData.requireValue() as ProjectDatabase
                val points = GeoUtils.loadPointsForFeature(projectDb, selectedFeature.uuid)
                if (points.size > 1) {
                    val boundsBuilder = LatLngBounds.builder()
                    points.forEach { point ->
                        boundsBuilder.include(point.toLatLng())
                    }
                    val bounds = boundsBuilder.build()
                    val geoBounds = bounds.toGeoBounds()
                    val mainActivity = fragment.requireActivity() as MainActivity
                    val mapView = mainActivity.contentBinding.mapFragment
                    viewModel.zoomToBounds(geoBounds, mapView, 1.0)
                } else if (points.size == 1) {
                    val point = points.first()
                    viewModel.moveCamera(point.toLatLng(), 21f)
                }
            }
        }
    }

    /**
     * These are the type codes 0 to 7, each with its own branch; any other value reaches the
     * feature-list default.
     */
    companion object {

        const val NTRIP_CREDENTIAL_ITEM_CLICK = 1
        const val INSTRUMENT_MODEL_ITEM_CLICK = 2
        const val USB_DEVICE_ITEM_CLICK = 0
        const val LAYER_ITEM_SHOW_PROPERTIES = 3
        const val PHOTO_SELECTION_DIALOG = 4
        const val CRS_LIST_CLICK = 5
        const val SETTINGS_OPEN_PROJECT = 6
        const val OPEN_PROJECT_ITEM_CLICK = 7
    }
}
