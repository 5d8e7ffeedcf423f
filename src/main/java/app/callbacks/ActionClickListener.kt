/*
 * Turns a tap on a map-screen control into one action, chosen by the integer id the listener was
 * built with. Most branches read or change state on the activity's map view model: the point
 * editor's selected layer, feature and tool mode, the measure controller's points and mode, camera
 * helpers, and location-follow and auto-rotate flags. Editing actions depend on earlier taps,
 * because adding, inserting, deleting or moving vertices only does something once a layer and, for
 * non-point layers, a feature are selected. Other branches open dialogs, sheets or sidebar
 * fragments and leave the result to their callbacks.
 */
package app.callbacks

import android.os.Bundle
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.coordinate.CoordinateDialog
import app.data.model.Feature
import app.db.GeometryType
import app.db.ProjectDatabase
import app.context.ProjectHelper
import app.gnss.sidebar.GnssConnectionSidebarFragment
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.NtripSidebarFragment
import app.gnss.sidebar.SkyplotSidebarFragment
import app.gnss.sidebar.TiltSensorSidebarFragment
import app.edit.PointAddAction
import app.map.MultiRoleHandler
import app.map.TrackRecorderSidebarFragment
import app.map.editor.EditMode
import app.map.editor.LayerChoiceListener
import app.measure.MeasureMode
import app.quadevan.RecordFeatureSidebarFragment
import ui.drawing.DrawingFeatureSheet
import tracking.FeatureTracking
import tracking.TrackRecorder
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * One listener instance serves one control, so actionId is fixed for its lifetime and every click
 * runs the same branch; an id with no branch of its own, for example 26 or -1, falls to the final
 * auto-rotate toggle.
 */
class ActionClickListener(
    val activity: MainActivity,
    val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (actionId) {
            1 -> {
                // The drawer is opened by reading the binding's btnDelete view as a DrawerLayout.
                val drawerLayout = activity.rootBinding.btnDelete as DrawerLayout
                drawerLayout.open()
            }

            2 -> {
                val pointEditModel = activity.mapViewModel.pointEditor
                val layer = pointEditModel.selection.value
                val layerId = layer?.uuid
                // The sheet opens only when the selected layer has an id. The feature it hands
                // back becomes the point editor's feature.
                if (layerId != null) {
                    val drawingFeatureSheet = DrawingFeatureSheet()
                    activity.supportFragmentManager.let { fragmentManager ->
                        drawingFeatureSheet.arguments =
                            Bundle().apply { putString("LAYER_ID", layerId) }
                        drawingFeatureSheet.onDrawFeature = { _, feature ->
                            pointEditModel.feature.value = feature
                        }
                        drawingFeatureSheet.show(fragmentManager, drawingFeatureSheet.tag)
                    }
                }
            }

            3 -> {

                // The open project's database is read from LoadingDialogs.openProject, using
                // requireValue when value is null, and is used only to list the drawn-feature
                // layers.
                val pointEditModel = activity.mapViewModel.pointEditor
                val snapshot = LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                val layers = ProjectHelper.getDrawnFeatureLayers(snapshot)
                // Group names are trimmed before distinct, so groups that differ only by
                // surrounding spaces count as one.
                val groups = layers.mapTo(ArrayList(layers.size)) { it.groupName.trim() }.distinct()

                // The group dialog appears only for large, grouped projects: 12 layers in 2 groups
                // show a dialog of 3 items, the all-layers label plus both group names, while 9
                // layers, or any number in a single group, go straight to the picker with an empty
                // filter.
                if (layers.size >= 10 && groups.size > 1) {
                    // Select a layer group first
                    val allLabel = activity.getString(R.string.all_layers)
                    val items = ArrayList<CharSequence>().apply {
                        add(allLabel)
                        groups.forEach { add(it) }
                    }
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.select_layer_group))
                        .setItems(
                            items.toTypedArray(),
                            LayerChoiceListener(items, activity, pointEditModel, layers)
                        )
                        .create().show()
                } else {
                    // Select a layer (all or filtered)
                    pointEditModel.showLayerPicker(activity, "", layers)
                }
            }

            4 -> {
                val pointEditModel = activity.mapViewModel.pointEditor
                val layer = pointEditModel.selection.value
                // With no layer selected the tap does nothing; with no feature selected the
                // sidebar still opens, with an empty featureId.
                if (layer != null) {
                    val featureId = pointEditModel.feature.value?.uuid ?: ""
                    val bundle = Bundle()
                    bundle.putString("layerId", layer.uuid)
                    bundle.putString("featureId", featureId)
                    val recordFeatureSidebar = RecordFeatureSidebarFragment()
                    recordFeatureSidebar.arguments = bundle
                    // Any edit in progress is cancelled before the record sidebar takes over.
                    pointEditModel.cancelAction.invoke()
                    activity.openSidebarFragment(recordFeatureSidebar)
                }
            }

            5 -> {
                val pointEditModel = activity.mapViewModel.pointEditor
                // Toggles editing, and a null value counts as not false: true becomes false, false
                // becomes true, null becomes false.
                pointEditModel.editable.value = pointEditModel.editable.value == false
            }

            6 -> {
                val pointEditModel = activity.mapViewModel.pointEditor
                // Check if we are transitioning from inactive to active (Start)
                if (pointEditModel.tool.value != EditMode.MOVE_POINT) {
                    pointEditModel.tool.value = EditMode.MOVE_POINT
                } else {
                    val vertexMover = pointEditModel.vertexMover
                    val selectedPoint = vertexMover.selectedPoint
                    if (selectedPoint == null) {
                        // With no vertex picked, the second tap just leaves move mode.
                        pointEditModel.tool.postValue(EditMode.NONE)
                    } else {
                        // Commit the move to the marker's current position
                        val editor = vertexMover.editor
                        // If the end marker has no position, the click returns here and the tool
                        // stays in move mode with its markers in place.
                        val newPosition = vertexMover.end.position ?: return
                        editor.performAction(MultiRoleHandler(selectedPoint.vertexId, newPosition))
                        vertexMover.clearMarkers()
                        editor.tool.value = EditMode.NONE
                    }
                }
            }

            7 -> {

                val pointEditModel = activity.mapViewModel.pointEditor
                val layer = pointEditModel.selection.value
                val selectedFeature: Feature? = pointEditModel.feature.value
                // Adding by typed coordinates needs a selected layer and, for a layer other than a
                // point layer, a selected feature to append to; otherwise the tap does nothing.
                if (layer != null && ((layer.geometryType == GeometryType.Point) || selectedFeature != null)) {
                    val dialog = CoordinateDialog()
                    // selectedFeature is captured when the dialog opens, not when it returns a
                    // result.
                    // A point layer gets a new point feature, another layer a vertex appended to
                    // the selected feature; the entered elevation goes with the point.
                    dialog.onResult = { point ->
                        pointEditModel.performAction(
                            if (layer.geometryType == GeometryType.Point)
                                PointAddAction(layer.uuid, point.toLatLng(), point.alt, "", 0)
                            else
                                PointAddAction(selectedFeature!!.uuid, point.toLatLng(), point.alt, "", 1)
                        )
                    }
                    dialog.show(activity.supportFragmentManager, dialog.tag)
                }
            }

            8 -> {
                // Cancels a move: the markers are cleared and the tool reset without performing
                // any edit action, so the vertex keeps its old position.
                activity.mapViewModel.pointEditor.vertexMover.clearMarkers()

                activity.mapViewModel.pointEditor.tool.value = EditMode.NONE

            }

            9 -> {
                // When there is no active camera helper the tap is ignored; branch 17 zooms out
                // the same way.
                activity.mapViewModel.getActiveCameraHelper()?.zoomInStep()
            }

            10 -> {
                val mapViewModel = activity.mapViewModel
                val measureController = mapViewModel.measureController
                val mode = measureController.mode
                // Remove the last drawn marker; the drawing view has points but no markers
                if (measureController.points.isNotEmpty()) {
                    // The markers list can be shorter than points, so removal of the last marker
                    // is guarded separately from the point removal.
                    measureController.markers.lastOrNull()?.remove()
                    if (measureController.markers.isNotEmpty()) measureController.markers.removeAt(measureController.markers.lastIndex)
                    measureController.points.removeAt(measureController.points.lastIndex)
                    // The polyline or polygon is rebuilt only while a Google map is present;
                    // without it only the drawing view and the result are refreshed.
                    if (measureController.map.googleMap != null)
                        if (mode.value == MeasureMode.LENGTH) {
                            measureController.updatePolyline()
                        } else if (mode.value == MeasureMode.AREA) {
                            measureController.updatePolygon()
                        }
                    // Redraw the drawing view to remove the last point and line
                    if (measureController.map.drawingMode.value == true)
                        measureController.map.getDrawingView()?.redrawPending = true
                    measureController.updateResult()
                }
            }

            11 -> {
                val mapViewModel = activity.mapViewModel
                val measureController = mapViewModel.measureController
                val mode = measureController.mode
                // Tapping length while measuring length ends measuring; from any other mode,
                // including area, it switches straight to length. Branch 12 does the same for
                // area.
                if (mode.value == MeasureMode.LENGTH) {
                    measureController.setMode(MeasureMode.NONE)
                } else {
                    measureController.setMode(MeasureMode.LENGTH)
                }
            }

            12 -> {
                val mapViewModel = activity.mapViewModel
                val measureController = mapViewModel.measureController
                val mode = measureController.mode
                if (mode.value == MeasureMode.AREA) {
                    measureController.setMode(MeasureMode.NONE)
                } else {
                    measureController.setMode(MeasureMode.AREA)
                }
            }

            13 -> {
                activity.onSearchRequested()
            }

            14 -> {
                val mapViewModel = activity.mapViewModel
                // With no active camera helper the tap is ignored.
                val cameraHelper = mapViewModel.getActiveCameraHelper() ?: return
                val state = cameraHelper.getMapPosition()
                // Keeps the current target and zoom but sets bearing and tilt to 0, so the map
                // animates back to a north-up, flat view.
                val cameraPosition =
                    CameraPosition(
                        state.target,
                        state.zoom,
                        0f,
                        0f
                    )
                mapViewModel.googleMap?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition)
                )
            }

            15 -> {
                val pointEditModel = activity.mapViewModel.pointEditor

                val layer = pointEditModel.selection.value
                if (layer != null) {
                    // On a point layer the tap toggles between adding points and no tool.
                    if (layer.geometryType == GeometryType.Point) {

                        if (pointEditModel.tool.value == EditMode.ADD_POINT) {
                            pointEditModel.tool.postValue(EditMode.NONE)
                        } else {
                            pointEditModel.tool.postValue(EditMode.ADD_POINT)
                        }
                    } else {
                        val feature = pointEditModel.feature.value
                        if (feature != null) {
                            // For a selected feature the tool cycles NONE, or any other mode, to
                            // ADD_POINT, then ADD_POINT to INSERT_POINT, then INSERT_POINT back to
                            // NONE.
                            val nextMode = when (pointEditModel.tool.value) {
                                EditMode.ADD_POINT -> EditMode.INSERT_POINT
                                EditMode.INSERT_POINT -> EditMode.NONE
                                else -> EditMode.ADD_POINT
                            }
                            // Insert mode is skipped while the feature has fewer than 2 points: a
                            // one-point feature in ADD_POINT would move to INSERT_POINT, but 1 < 2
                            // keeps it in ADD_POINT.
                            val finalNext =
                                if (nextMode == EditMode.INSERT_POINT && feature.getPointCount(
                                        LoadingDialogs.openProject.value
                                            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                                    ) < 2
                                ) {
                                    EditMode.ADD_POINT
                                } else {
                                    nextMode
                                }
                            // postValue applies the mode on a later main-thread pass, so reading
                            // tool.value straight after this still gives the old mode.
                            pointEditModel.tool.postValue(finalNext)
                        }
                    }
                }
            }

            16 -> {

                val pointEditModel = activity.mapViewModel.pointEditor

                val layer = pointEditModel.selection.value
                val selectedFeature = pointEditModel.feature.value
                // Delete mode has the same precondition as coordinate entry: a point layer, or
                // another layer with a selected feature.
                if (layer != null && (layer.geometryType == GeometryType.Point || selectedFeature != null)) {

                    if (pointEditModel.tool.value == EditMode.DELETE_POINT) {
                        pointEditModel.tool.postValue(EditMode.NONE)
                    } else {
                        pointEditModel.tool.postValue(EditMode.DELETE_POINT)
                    }
                }
            }

            17 -> {
                activity.mapViewModel.getActiveCameraHelper()?.zoomOutStep()
            }

            18 -> {
                activity.openSidebarFragment(GnssConnectionSidebarFragment())
            }

            19 -> {
                activity.openSidebarFragment(NtripSidebarFragment())
            }

            20 -> {
                activity.openSidebarFragment(SkyplotSidebarFragment())
            }

            21 -> {
                activity.openSidebarFragment(TiltSensorSidebarFragment())
            }

            22 -> {
                // The status control opens the sidebar for whichever activity is running. Track
                // recording is checked before feature tracking, and the GNSS status sidebar is
                // shown only when neither is active.
                if (TrackRecorder.recording) {
                    activity.openSidebarFragment(TrackRecorderSidebarFragment())
                } else if (FeatureTracking.enabled) {
                    activity.openRecordFeatureSidebar()
                } else {
                    activity.openSidebarFragment(GnssStatusSidebarFragment())
                }
            }

            23 -> {
                activity.mapViewModel.layerManager.clearCache()
            }

            24 -> {
                activity.mapViewModel.zoomToAllFeatures(activity.contentBinding.mapFragment)
            }

            25 -> {
                // A tap while following turns following off straight away.
                if (activity.mapViewModel.followLocation.value == true) {
                    activity.mapViewModel.followLocation.postValue(false)
                } else {
                    // A second tap within a second switches the flag on
                    if (System.currentTimeMillis() - activity.timestamp < 1000L) {
                        activity.mapViewModel.followLocation.postValue(true)
                    }
                    // Every tap while not following recentres on the last fix at zoom 16, if a fix
                    // exists.
                    activity.mapViewModel.let { viewModel ->
                        viewModel.locationTracker.lastFix?.let {
                            viewModel.moveCamera(it.latLng, 16f)
                        }
                    }
                    // The time of this tap is stored for the next double-tap check. It is updated
                    // only while not following, so the tap that turns following off does not start
                    // a new window.
                    activity.timestamp = System.currentTimeMillis()
                }
            }

            0 -> {
                activity.capturePhoto()
            }

            else -> {
                // Flips auto-rotate, and a null value counts as off: null or false become true,
                // true becomes false.
                activity.mapViewModel.autoRotate.postValue(activity.mapViewModel.autoRotate.value != true)

            }
        }
    }
}
