/*
 * Routes activity results, toolbar taps and floating-menu toggles for the main activity. Each
 * instance is bound to one request code, and onActivityResult switches on it to import documents,
 * apply settings, or turn camera captures into photo records or form values. Menu taps may open a
 * sidebar before the item is handed to the activity. Toggling the draw menu starts or stops point
 * editing. On open it rebuilds the edit-history overlay and picks a drawn layer and feature; on
 * close it tears these down and deletes the feature being edited.
 */
package app.callbacks

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import app.context.ProjectHelper
import app.data.model.FeatureLayer
import app.db.GeometryType
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import app.codec.TypedWrapper
import app.layers2.AddFeatureLayerDialog
import app.geo.GeoUtils
import app.gnss.LocationManager2
import app.io.deleteFile
import app.welvilix.LayersSidebarFragment
import app.map.TrackRecorderSidebarFragment
import app.map.editor.EditMode
import app.photoinfo.PhotoSheet
import app.quadevan.PointInfoFragment
import app.quadevan.RecordFeatureSidebarFragment
import app.sidebar.ProjectSidebarFragment
import com.google.android.gms.maps.model.TileOverlayOptions
import form.FormField
import java.io.File
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import com.github.clans.fab.FloatingActionMenu

class MainActivityResultHandler(
    private val activity: MainActivity,
    private val requestCode: Int,
) : ActivityResultCallback<ActivityResult>, Toolbar.OnMenuItemClickListener,
    FloatingActionMenu.OnMenuToggleListener {
    /**
     * Each branch reaches the data through ?. chains, so a missing intent or URI skips the work
     * instead of failing.
     */
    override fun onActivityResult(result: ActivityResult) {
        when (requestCode) {
            // This branch handles a picked document for a project import. The result code is not
            // checked; a null intent or URI, as from a cancelled picker, leaves docFile null and
            // nothing is imported.
            1 -> {
                val uri =
                    (result as ActivityResult?)?.data?.data
                val docFile = uri?.let {
                    DocumentFile.fromSingleUri(activity, it)
                }
                docFile?.let { activity.importProject(it) }
            }
            // Same flow as code 1, but the document is handed to importTemplate.
            2 -> {
                val uri = (result as ActivityResult?)?.data?.data
                val docFile = uri?.let {
                    DocumentFile.fromSingleUri(activity, it)
                }
                docFile?.let { activity.importTemplate(it) }
            }
            // Only a RESULT_OK intent is read. The two extras are independent flags that default
            // to false when absent. When both are set, refreshTrack and doOnCreate each run in
            // their own coroutine on the activity's lifecycleScope.
            3 -> {
                val intent = (result as ActivityResult?)?.takeIf { it.resultCode == Activity.RESULT_OK }
                    ?.data
                intent?.let { i ->
                    val settingsUpdated = i.getBooleanExtra("settingsUpdated", false)
                    val chainageSettingsUpdated =
                        i.getBooleanExtra("chainageSettingsUpdated", false)
                    if (chainageSettingsUpdated) {
                        activity.lifecycleScope.launch {
                            activity.refreshTrack()
                        }
                    }
                    if (settingsUpdated) {
                        activity.lifecycleScope.launch {
                            activity.doOnCreate()
                        }
                    }
                }
            }
            // A camera capture becomes a standalone photo record. The file name is read from
            // LoadingDialogs.pendingPhotoName and resolved against the open project's media
            // directory, and the last known location gives the record its position.
            4 -> {
                if ((result as ActivityResult?)?.resultCode == Activity.RESULT_OK) {
                    val photoData = LocationManager2.getLastLocation()
                    // Without a location, the captured file is deleted so no media file is left
                    // without a record. LoadingDialogs.pendingPhotoName keeps its value on this path.
                    if (photoData == null) {
                        Toast.makeText(activity, R.string.location_not_available, Toast.LENGTH_SHORT).show()
                        // A blank pending name means there is no file to delete.
                        if (LoadingDialogs.pendingPhotoName.isNotBlank()) {
                            val file = File(
                                (LoadingDialogs.openProject.value
                                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).getMediaDir(),
                                LoadingDialogs.pendingPhotoName
                            )
                            deleteFile(file)
                        }
                    } else {
                        // The name is taken and the shared field cleared before either save path
                        // runs, so a later result cannot reuse it.
                        val photoName = LoadingDialogs.pendingPhotoName
                        LoadingDialogs.pendingPhotoName = ""
                        val editBeforeSave = Prefs.prefs.getBoolean("pref_edit_photo_before_save", false)
                        // With the edit preference on, the name goes to a PhotoSheet as the
                        // "photo" argument and the location as a property, instead of being saved
                        // here.
                        if (editBeforeSave) {
                            val sheet = PhotoSheet()
                            val bundle = Bundle()
                            bundle.putString("photo", photoName)
                            sheet.arguments = bundle
                            sheet.photoData = photoData
                            sheet.show(activity.supportFragmentManager, sheet.tag)
                        } else {
                            val photoFile = File(
                                (LoadingDialogs.openProject.value
                                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).getMediaDir(),
                                photoName
                            )
                            val success = ProjectHelper.savePhotoRecord(
                                activity.mapViewModel,
                                photoData,
                                photoFile,
                                ""
                            )
                            // savePhotoRecord reports success as a Boolean; only the toast
                            // differs.
                            if (success) {
                                Toast.makeText(activity, R.string.photo_saved, Toast.LENGTH_SHORT).show()
                            } else Toast.makeText(activity, R.string.error_saving_photo, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // This branch stores a photo taken for a form field. The file and field come from the
            // view model's payload (store and target). If either is null the save is skipped, but
            // the sidebar below is still refreshed.
            5 -> {
                if ((result as ActivityResult?)?.resultCode == Activity.RESULT_OK) {
                    val payload = activity.mapViewModel.payload
                    val photoFile = payload.store as File?
                    if (photoFile != null) {
                        val field = payload.target as FormField?
                        if (field != null) {
                            // The last location may be null here; unlike code 4, it is passed to
                            // writeExifLocation as is.
                            val photoData = LocationManager2.getLastLocation()
                            ProjectHelper.writeExifLocation(photoFile, photoData)
                            val photoName = photoFile.name
                            // The field holds only the file name, not the path, and is persisted
                            // to the open project right after.
                            field.currentValue = photoName
                            val project = LoadingDialogs.openProject.value
                                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                            field.save(project)
                            val saveToGallery =
                                Prefs.prefs.getBoolean("pref_copy_media_to_gallery", false)
                            // The gallery copy is made before compressPhoto runs, so it is taken
                            // from the file as captured.
                            if (saveToGallery) GeoUtils.saveImageToGallery(photoFile)
                            ProjectHelper.compressPhoto(photoFile)
                        }
                    }
                    // On every RESULT_OK the matching sidebar redraws its attributes so the new
                    // value shows. Other sidebar types are left alone.
                    activity.getSidebarFragment().let {
                        when (it) {
                            is RecordFeatureSidebarFragment ->
                                it.refreshAttributeFragment(false)
                            is PointInfoFragment -> it.showAttributesFragment()
                            else -> {}
                        }
                    }
                }
            }
            else -> {
                // Any other request code gets the same field update as code 5, but with no EXIF
                // location, no compression and no sidebar refresh.
                if ((result as ActivityResult?)?.resultCode == Activity.RESULT_OK) {
                    val payload = activity.mapViewModel.payload
                    val photoFile = payload.store as File?
                    if (photoFile != null) {
                        val field = payload.target as FormField?
                        if (field != null) {

                            val photoName = photoFile.name
                            field.currentValue = photoName
                            val project = LoadingDialogs.openProject.value
                                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                            field.save(project)
                            val saveToGallery =
                                Prefs.prefs.getBoolean("pref_copy_media_to_gallery", false)
                            if (saveToGallery) GeoUtils.saveImageToGallery(photoFile)
                        }
                    }
                }
            }
        }

    }

    /**
     * Listed ids open their sidebar or start a capture first. Then every item, including ids not
     * listed, is passed to onOptionsItemSelected, whose result is returned.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_layers -> {
                val fragment = LayersSidebarFragment()
                activity.openSidebarFragment(fragment)
            }
            R.id.action_project -> {
                val fragment = ProjectSidebarFragment()
                activity.openSidebarFragment(fragment)
            }
            R.id.action_record_feature -> {
                activity.openRecordFeatureSidebar()
            }
            R.id.action_record_track -> {
                val fragment = TrackRecorderSidebarFragment()
                activity.openSidebarFragment(fragment)
            }
            R.id.action_take_photo -> {
                activity.capturePhoto()
            }
        }
        return activity.onOptionsItemSelected(menuItem)
    }

    /**
     * The opened argument is not read; the branch follows drawMenu.isOpened instead.
     */
    override fun onMenuToggle(opened: Boolean) {
        with(activity) {
            if (contentBinding.drawMenu.isOpened) {
                val mapViewModel = mapViewModel
                val pointEditorController = mapViewModel.pointEditor
                val feature = pointEditorController.feature
                val activeLayer = pointEditorController.selection
                // Opening resets the tool to NONE and enables the editor before any layer is
                // chosen.
                pointEditorController.tool.value = EditMode.NONE
                pointEditorController.enabled = true

                val mapManager = pointEditorController.map
                val map = mapManager.googleMap
                val tileRenderer = pointEditorController.history
                // Any earlier history overlay is removed before a new one is added, so repeated
                // opens do not stack overlays. With no GoogleMap, no new overlay is added.
                tileRenderer.tileOverlay?.remove()
                if (map != null) {
                    // A z-index of 90002 draws the history tiles above overlays with a lower
                    // z-index. fadeIn(false) shows the tiles without the fade animation.
                    val editHistoryTileOverlayOptions = TileOverlayOptions()
                        .tileProvider(tileRenderer)
                        .fadeIn(false)
                        .zIndex(90002f)
                    tileRenderer.tileOverlay =
                        map.addTileOverlay(editHistoryTileOverlayOptions)
                }
                // The history query follows the current feature, which may be null.
                tileRenderer.updateQuery(feature.value)

                mapManager.getDrawingView()?.let { drawingView ->
                    drawingView.redraw()
                }

                // Drawn layers come from the open project; an empty list takes the early-return
                // path below.
                val visibleDrawnLayers =
                    ProjectHelper.getDrawnFeatureLayers(
                        LoadingDialogs.openProject.value
                            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                    )
                // No visible drawn layer exists. The selection is cleared, the current action is
                // cancelled, and a yes/no dialog is shown whose positive answer opens the new
                // drawn-layer dialog.
                if (visibleDrawnLayers.isEmpty()) {

                    activeLayer.value = null
                    val theActivity = activity
                    val context = mapManager.getAppContext()
                    val dialog = ConfirmDialogFragment()
                    val no = context.getString(R.string.no)
                    val title = context.getString(R.string.draw_tool)
                    val message = context.getString(R.string.no_drawn_layer_msg)
                    dialog.newInstance(
                        title,
                        message,
                        context.getString(R.string.yes),
                        no,
                        true
                    )
                    // Yes opens the new drawn-layer dialog; the point editor takes the new layer.
                    dialog.onPositive = {
                        AddFeatureLayerDialog().apply {
                            listener = TypedWrapper(pointEditorController, 7)
                            arguments = Bundle().apply { putBoolean("drawn", true) }
                        }.show(theActivity.supportFragmentManager, "")
                    }
                    pointEditorController.cancelAction()
                    dialog.show(supportFragmentManager, "")
                    return@with
                }
                val selectedLayer =
                    activeLayer.value
                if (selectedLayer != null) {
                    // Layers match by uuid, so a different instance of the same layer still
                    // counts. A selection that is still visible is kept, and the method returns
                    // without loading a feature.
                    val layerIsVisible = visibleDrawnLayers.any {
                        (it as FeatureLayer).uuid == selectedLayer.uuid
                    }
                    if (layerIsVisible) return@with
                }
                if (visibleDrawnLayers.isNotEmpty()) {
                    // Otherwise the first visible drawn layer replaces a missing or hidden
                    // selection.
                    activeLayer.value = visibleDrawnLayers.first()
                }

                val activeLayerValue =
                    activeLayer.value
                if (activeLayerValue != null) {
                    // Point layers get no feature. For other layers an existing feature is kept.
                    // Only when none is set is the layer's first stored feature loaded, and it
                    // stays null if the layer has none.
                    if (activeLayerValue.geometryType == GeometryType.Point) return@with
                    if (feature.value != null) return@with
                    feature.value =
                        GeoUtils.loadFeaturesForLayer(
                            LoadingDialogs.openProject.value
                                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                            activeLayerValue.uuid
                        )
                            .firstOrNull()
                }
            } else {
                // Closing reverses the open path: the editor is disabled, and its overlay is
                // removed and set to null.
                val mapViewModel = mapViewModel
                val pointEditorController = mapViewModel.pointEditor
                pointEditorController.tool.value = EditMode.NONE
                pointEditorController.enabled = false

                val tileRenderer = pointEditorController.history
                tileRenderer.tileOverlay?.remove()
                tileRenderer.tileOverlay = null

                // The feature being edited, if any, is deleted by uuid through the controller.
                pointEditorController.feature.value?.let { feature ->
                    pointEditorController.deleteFeature(feature.uuid)
                }

                // The drawing view is only flagged for redraw here, whereas the open path redraws
                // it at once.
                pointEditorController.map.getDrawingView()?.redrawPending = true
            }
        }
    }
}
