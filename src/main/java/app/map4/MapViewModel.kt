/*
 * Holds the map screen's shared state in a ViewModel that outlives the activity and drives either
 * a GoogleMap or a DrawingView, chosen by the drawingMode flag. setupMap wires a newly created
 * map: it sets listeners and settings, re-attaches tile overlays, restores the saved camera and
 * background type, then loads layers through a coroutine on the activity. Taps reach handleTap,
 * which gathers nearby entities and hands the tap to the measure tool, the point editor or the
 * inspector, in that order of priority. The listeners and observers registered in init are removed
 * again in onCleared.
 */
package app.map4

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.requireValue
import app.codec.TypedWrapper
import app.context.ProjectHelper
import app.db.GeometryType
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import app.edit.PointAddAction
import app.edit.MapEditAction
import app.edit.VertexInsertAction
import app.feature.LayerCoroutine
import app.feature.LayerTileProvider
import app.featureedit.ExtFeatureInfoFragment
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.gnss.AppUtils
import app.gnss.CompassSensor
import app.gnss.LocationManager2
import app.layers.GenericListAdapter
import app.map.DialogClickListener
import app.map.ItemComparator
import app.map.MultiRoleHandler
import app.map.TrackInfoFragment
import app.map.editor.EditMode
import app.map.editor.MapEditController
import app.measure.MeasureController
import app.measure.MeasureMode
import app.photoinfo.PhotoInfoFragment
import app.project.db.MapTileProvider
import app.project.db.OsmTileSource
import app.quadevan.PointInfoFragment
import map.RouteRenderer
import app.util.getDouble
import app.util.tapToleranceFactor
import app.net.call.FeatureBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView
import np.com.softwel.swmaps.search.SearchSuggestionProvider
import tracking.FeatureTracking
import tracking.TrackRecorder

/**
 * Several collaborators receive this instance in their constructors, so they can reach googleMap,
 * activityRef and the LiveData fields through it.
 */
class MapViewModel : ViewModel() {


    // The map instance
    var googleMap: GoogleMap? = null
    /**
     * Starts at 0f until a camera update writes the real zoom.
     */
    val zoom = MutableLiveData(0f)
    // OSM layer
    val osmLayer = OsmTileSource(this, "OSM", true)

    // Shared state
    val mapType = MutableLiveData<MapType>(MapType.GOOGLE_MAP)


    /**
     * Its layers object is the tile provider that holds the map renderer, the grid and the list of
     * layer sources used by handleTap and zoomToAllFeatures.
     */
    val layerManager = LayerManager(this)
    val locationTracker = LocationTracker(this)
    val routeRenderer = RouteRenderer(this)
    val measureController = MeasureController(this)
    val mapListener = MapEventListener(this)
    val followLocation = MutableLiveData(false)
    val autoRotate = MutableLiveData(false)
    val cameraHelper = TypedWrapper(this, 14)


    val payload = MultiRoleHandler(6)

    /**
     * Weak so that the ViewModel, which lives longer than any one activity, does not keep a
     * destroyed activity alive; callers must handle get() returning null.
     */
    var activityRef = WeakReference<MainActivity?>(null)

    val mapLayerListener = MapLayerListener(this)
    val overlayListener = OverlayListener(this)

    val pointEditor = MapEditController(this)

    var loadedProjectName: String = ""

    /**
     * Passed to observeForever in init and removed in onCleared; the second constructor argument
     * tells the two instances apart.
     */
    private val mapTypeObserver = AffineMatrix(this, 0)
    private val projectObserver = AffineMatrix(this, 1)
    private val headingListener = HeadingListener(this)

    init {
        // Each registration here has a matching removal in onCleared, except
        // SearchSuggestionProvider.activeMap, which is only assigned.
        SearchSuggestionProvider.activeMap = this
        TrackRecorder.listeners.add(mapLayerListener)
        FeatureTracking.registerListener(overlayListener)

        // Posted rather than run here: the observers below are declared after this block, so they
        // are still unset while init runs. The task runs on the main thread after construction has
        // finished: a new background map is attached and a new project's layers are loaded.
        Handler(Looper.getMainLooper()).post {
            mapType.observeForever(mapTypeObserver)
            LoadingDialogs.openProject.observeForever(projectObserver)
        }

        // Registered directly rather than posted, and removed in onCleared under the
        // CompassSensor.listeners lock.
        CompassSensor.addBearingListener(headingListener)
    }

    // Key: The Top Toggle State
    val drawingMode = MutableLiveData(false)

    /**
     * Returns a wrapper around the DrawingView when drawingMode is true, otherwise around
     * googleMap; null when that target is not available, so callers use ?. and skip the camera
     * move.
     */
    fun getActiveCameraHelper(): TypedWrapper? {
        return if (drawingMode.value == true) {
            getDrawingView()?.let { TypedWrapper(it) }
        } else {
            googleMap?.let { TypedWrapper(it) }
        }
    }

    /**
     * Falls back to the application context once the activity has been collected, so strings and
     * resources can still be loaded.
     */
    fun getAppContext(): Context {
        return activityRef.get() ?: App.appContext
    }

    fun getDrawingView(): DrawingView? {
        return activityRef.get()?.contentBinding?.drawingView
    }

    /**
     * Must be called with each new map instance; a null map skips listener and overlay setup and
     * forces drawing mode on below.
     */
    fun setupMap(map: GoogleMap?, view: FragmentContainerView) {
        this.googleMap = map
        (map)?.let {
            val mapEventListener = mapListener
            it.setOnCameraMoveListener(mapEventListener)
            it.setOnMapClickListener(mapEventListener)
            it.setOnMarkerClickListener(mapEventListener)
            it.setOnMarkerDragListener(mapEventListener)
            // === APPLY SETTINGS ===
            it.setMaxZoomPreference(30f)
            it.isIndoorEnabled = false
            it.isBuildingsEnabled = false
            it.isTrafficEnabled = false
            it.uiSettings.isTiltGesturesEnabled = false // Keep map 2D

            it.uiSettings.isMapToolbarEnabled = false

            it.uiSettings.isRotateGesturesEnabled = true

            it.uiSettings.isCompassEnabled = false
            // Attach the generic motion listener to the container
            view.setOnGenericMotionListener(MotionListener(this))

            // Re-attach the tile overlay and the map layers to this map
            val tileProvider = layerManager.layers
            // Removes the overlay left from an earlier map before adding a new one, so repeated
            // setup does not stack duplicate tile overlays.
            tileProvider.overlay?.remove()
            // The high zIndex puts this tile overlay above overlays added with a lower z-index.
            val options = TileOverlayOptions().tileProvider(tileProvider).fadeIn(false).visible(true)
                .zIndex(100000f)
            tileProvider.overlay = tileProvider.map.googleMap?.addTileOverlay(options)
            // Each layer source is attached to the map held by the layer manager's owner, which is
            // this ViewModel's googleMap set above.
            for (layer in layerManager.source.store as ArrayList<MapTileProvider>) {
                layer.attachToMap(layerManager.owner.googleMap)
            }
        }

        // Restore drawing mode
        if (Prefs.prefs.getBoolean("DrawingModeOn", false)||googleMap == null){
           // Assigned only when the value differs, so observers of drawingMode are notified only
           // on a real change.
           if (drawingMode.value==false) {
               drawingMode.value = true
           }
        } else {
            if (drawingMode.value==true) {
                drawingMode.value = false
            }
        }
        // Restore the saved camera position, or default to Nepal
        val latE6 = Prefs.prefs.getDouble("map_lat", -90.0)
        val lngE6 = Prefs.prefs.getDouble("map_lon", -180.0)
        val zoom = Prefs.prefs.getFloat("map_zoom", 0f)
        val bearing = Prefs.prefs.getFloat("map_bearing", 0f)
        val savedLatLng = LatLng(latE6, lngE6)


        // Either default means no position was saved; Nepal's box runs from 26.0 to about 30.667
        // latitude and 80.0 to about 88.333 longitude.
        if (savedLatLng.latitude == -90.toDouble() || savedLatLng.longitude == -180.toDouble()) {
            Log.e("ZOOM","Zooming to Nepal")
            val nepalBounds = LatLngBounds(LatLng(26.0, 80.0), LatLng(30 + 2.0 / 3, 88 + 1.0 / 3))
            getActiveCameraHelper()?.zoomToBounds( nepalBounds,view)
        } else {
            getActiveCameraHelper()?.moveTo(savedLatLng, zoom, bearing)
        }

        // If the stored id cannot be converted, the preference is rewritten to "Google Terrain"
        // and GOOGLE_TERRAIN is used, so the same failure does not recur on the next start.
        val newMapType = try {
            val id = Prefs.prefs.getString("BgMapType", "") ?: ""
            AppUtils.fromValue(id)
        } catch (e: Exception) {
            // Overwrite corruption
            with(Prefs.prefs.edit()) { putString("BgMapType", "Google Terrain"); apply() }
            MapType.GOOGLE_TERRAIN
        }
        mapType.value = newMapType
        // Not null because it was assigned on the line above; overlays for the chosen background
        // are attached to this ViewModel.
        mapType.value!!.attachOverlays(this)

        // Loads the layers of whichever project is open now; the project observer registered in
        // init handles later changes.
        loadLayers(LoadingDialogs.openProject.value)


    }


    /**
     * Shows loading dialog 3 only when a project is given, then runs LayerCoroutine on the
     * activity's lifecycle scope so it is cancelled with the activity.
     */
    fun loadLayers(db:ProjectDatabase?) {
        if (db!=null) {
            LoadingDialogs.showLoading(3)
        }
        val activity = activityRef.get()?: return
        activity.lifecycleScope.launch(block = LayerCoroutine(this, db))
    }


    /**
     * Called with each new camera position: persists it and the drawing-mode flag so setupMap can
     * restore both later.
     */
    fun applyPosition(pos: MapCameraPosition) {
        googleMap?.setOnMarkerClickListener(mapListener)
        googleMap?.setOnMarkerDragListener(mapListener)
        Prefs.saveMapPosition(pos)
        val drawingModeIsOn = drawingMode.value==true
        Prefs.prefs.edit { putBoolean("DrawingModeOn", drawingModeIsOn) }
        // Keeps the vertex mover's end marker at the camera centre while the camera moves.
        pointEditor.vertexMover.end.setCenter(pos.target)
        googleMap?.let { map ->
            Log.d("ZOOM_MV",map.cameraPosition.zoom.toString())
            // The scale bar gets the zoom, the latitude and whether the background is satellite or
            // hybrid imagery.
            activityRef.get()?.contentBinding?.mapScaleView?.update(
                map.cameraPosition.zoom,map.cameraPosition.target.latitude,mapType.value in listOf(MapType.GOOGLE_SATELLITE,MapType.GOOGLE_HYBRID))
            // For OSM or no background, the GoogleMap base layer is switched off so only the
            // overlays show.
            if (mapType.value==MapType.OSM || mapType.value==MapType.NONE)  map.mapType = GoogleMap.MAP_TYPE_NONE


        }
    }


    /**
     * Handles the logic when the user taps the map or draws a point.
     */
    fun handleTap(location: LatLng) {
        // Search radius in meters: meters per screen pixel at this zoom and latitude, times the tap tolerance
        val radius = if (drawingMode.value==true) {
            // Worked case for both branches: at the equator, zoom 10 and densityDpi 160, tileSize
            // is 256 and the result is 4.0075E7 / 1024 / 256 ≈ 152.9 m per pixel, times 80 gives
            // about 12,230 m before tapToleranceFactor.
            val view = getDrawingView()!!
            val latitude = location.latitude
            val zoomLevel = view.getMapZoomLevelF()
            val tileSize = view.context.resources.displayMetrics.densityDpi.toDouble() / 160 * 256
            val scale = Math.pow(2.0, zoomLevel.toDouble())
            Math.cos(Math.toRadians(latitude)) * 2.003750834278924E7 * 2 / scale / tileSize * 80 * tapToleranceFactor()
        } else {
            val map = googleMap!!
            val latitude = location.latitude
            val zoomLevel = map.cameraPosition.zoom
            val tileSize = App.appContext.resources.displayMetrics.densityDpi.toDouble() / 160 * 256
            val scale = Math.pow(2.0, zoomLevel.toDouble())
            Math.cos(Math.toRadians(latitude)) * 2.003750834278924E7 * 2 / scale / tileSize * 80 * tapToleranceFactor()
        }


        // Candidates come from the map renderer, the grid and every layer source, all searched
        // with the same radius.
        val tileProvider = layerManager.layers
        var list = ArrayList<MapEntityInfoPointer>()
        list.addAll(tileProvider.mapRenderer.findNearby(location, radius))
        list.addAll(tileProvider.grid.findNearby(location, radius))
        // The layer list is iterated under its own lock, the same lock zoomToAllFeatures takes.
        synchronized(tileProvider.layers) {
            for (source in tileProvider.layers) {
                list.addAll(source.findNearby(location, radius) as ArrayList<MapEntityInfoPointer>)
            }
        }
        // Only lists with two or more items are sorted; at most the first 20 after sorting are
        // kept.
        if (list.size>1) list.sortWith(ItemComparator(2))
        if (list.size >= 20) {
            list = ArrayList(list.take(20))
        }

        // Snap to the first nearby entity that has a real position
        val tapPoint = list.find { !(it.position.latitude==.0&&it.position.longitude==.0) }?.position ?: location
        //Measure Tool
        if (measureController.mode.value != MeasureMode.NONE) {
            // The tap ends here only when addPoint reports true; otherwise it falls through to the
            // point editor and the inspector.
            val snapped = list.firstOrNull { !(it.position.latitude==.0&&it.position.longitude==.0) }?.let { target ->
                // Found something nearby! Add this point.
                measureController.addPoint(target.position)
            } ?: run {
                // Found nothing nearby (Empty Space).
                measureController.addPoint(tapPoint)
            }

            // The measure tool consumed the tap
            if (snapped) return
        }

        //Point Editor
        if (pointEditor.enabled) {
            // Prefers an entity from the selected layer; any other nearby entity is used only when
            // none belongs to it.
            val target = list.find { it.layerId==pointEditor.selection.value?.uuid } ?: list.firstOrNull()
            if (target == null) {
                // Tap on empty space
                val layer = pointEditor.selection.value ?: return
                val geometryType = layer.geometryType
                // On a point layer a new point feature is added to the layer (mode 0); on other
                // layers the point is added to the feature being edited (mode 1), after that
                // feature's toContentValues call with the open project.
                if (pointEditor.tool.value == EditMode.ADD_POINT) {
                    if (geometryType == GeometryType.Point) {
                        pointEditor.performAction(PointAddAction(layer.uuid, location, mode = 0))
                        return
                    }
                    val feature = pointEditor.feature.value ?: return
                    feature.toContentValues(LoadingDialogs.openProject.requireValue(), true)
                    pointEditor.performAction(PointAddAction(feature.uuid, location, mode = 1))
                    return
                }
                // Inserting a vertex in empty space passes an empty snap id, since there is no
                // tapped vertex.
                if (pointEditor.tool.value == EditMode.INSERT_POINT && geometryType != GeometryType.Point) {
                    val feature = pointEditor.feature.value ?: return
                    pointEditor.performAction(VertexInsertAction(location, feature.uuid, ""))
                    return
                }
                return
            }

            // Tap on an entity
            val layer = pointEditor.selection.value ?: return
            val geometryType = layer.geometryType
            // The tapped vertex id is passed on only when the layer is editable and the target is
            // a point or vertex; in every other case it is empty.
            val snapId = if (pointEditor.editable.value == true &&
                (target.entityType == EntityType.PointFeature || target.entityType == EntityType.Vertex)) {
                target.vertexId
            } else {
                ""
            }
            val point = target.position
            if (pointEditor.tool.value == EditMode.ADD_POINT) {
                if (geometryType == GeometryType.Point) {
                    pointEditor.performAction(PointAddAction(layer.uuid, point, 0.0, snapId, 0))
                    return
                }
                val feature = pointEditor.feature.value ?: return
                feature.toContentValues(LoadingDialogs.openProject.requireValue(), true)
                pointEditor.performAction(PointAddAction(feature.uuid, point, 0.0, snapId, 1))
                return
            }
            if (pointEditor.tool.value == EditMode.INSERT_POINT && geometryType != GeometryType.Point) {
                val feature = pointEditor.feature.value ?: return
                pointEditor.performAction(VertexInsertAction(point, feature.uuid, snapId))
                return
            }
            // Deletion happens only in the selected layer and only after the user confirms in the
            // dialog.
            if (pointEditor.tool.value == EditMode.DELETE_POINT) {
                val activity: FragmentActivity = pointEditor.map.activityRef.get() ?: return
                val selected = pointEditor.selection.value
                if (selected == null || target.layerId != selected.uuid) return
                val action: MapEditAction
                val messageId: Int
                // Point layers delete the whole feature; other layers delete one vertex while the
                // feature has more than one point, and the whole feature when one point is left.
                if (selected.geometryType == GeometryType.Point) {
                    action = MultiRoleHandler(target.featureId)
                    messageId = R.string.delete_this_point
                } else {
                    val feature = pointEditor.feature.value ?: return
                    // A tap on another feature of the same layer changes the edited feature
                    // instead of deleting anything.
                    if (target.featureId != feature.uuid) {
                        // Tapped another feature of the layer: select it instead
                        pointEditor.feature.value = GeoUtils.loadFeature(
                            LoadingDialogs.openProject.requireValue(),
                            target.featureId)
                        return
                    }
                    if (feature.getPointCount(LoadingDialogs.openProject.requireValue()) > 1) {
                        action = FeatureBinding(target.featureId, target.vertexId)
                        messageId = R.string.delete_this_vertex
                    } else {
                        action = MultiRoleHandler(target.featureId)
                        messageId = R.string.delete_this_feature
                    }
                }
                val context = pointEditor.map.getAppContext()
                val dialog = ConfirmDialogFragment()
                val no = context.getString(R.string.no)
                val title = context.getString(R.string.delete)
                val message = context.getString(messageId)
                dialog.newInstance(title, message, context.getString(R.string.yes), no, true)
                dialog.onPositive = { pointEditor.performAction(action) }
                dialog.show(activity.supportFragmentManager, "")
                return
            }
            // Move mode records the tapped point, centres the camera on it and shows the start and
            // end markers there; vertexMover's end marker then follows the camera through
            // applyPosition.
            if (pointEditor.tool.value == EditMode.MOVE_POINT) {
                val mover = pointEditor.vertexMover
                val editor = mover.editor
                val viewModel = editor.map
                val selected = editor.selection.value
                if (selected == null || target.layerId != selected.uuid) return
                mover.clearMarkers()
                mover.selectedPoint = target
                val center = target.position
                val helper = viewModel.getActiveCameraHelper()
                if (helper != null) {
                    // A wrapper of kind 15 is moved with zoom and bearing both 0f; any other kind
                    // is treated as a GoogleMap and animated to the point keeping its zoom.
                    when (helper.kind) {
                        15 -> helper.moveTo(center, 0f, 0f)
                        else -> (helper.target as GoogleMap).animateCamera(CameraUpdateFactory.newLatLng(center))
                    }
                }
                mover.start.showAt(viewModel.googleMap, center)
                mover.end.showAt(viewModel.googleMap, center)
                editor.tool.value = EditMode.MOVE_POINT
                return
            }
            // No edit action: select the tapped point's layer and feature
            if (target.entityType != EntityType.PointFeature && target.entityType != EntityType.Vertex) return
            val projectData = LoadingDialogs.openProject
            val tappedLayer = ProjectHelper.findFeatureLayer(projectData.requireValue(), target.layerId) ?: return
            pointEditor.selection.value = tappedLayer
            if (tappedLayer.geometryType == GeometryType.Point) {
                pointEditor.feature.value = null
                return
            }
            pointEditor.feature.value = GeoUtils.loadFeature(projectData.requireValue(), target.featureId)
            return
        }


        /**Inspector Tool */
        if (list.isNotEmpty()) {
            // A single hit opens directly; several hits show a chooser whose click listener gets
            // the same list to open the picked entry.
            if (list.size == 1) {
                openEntity(list.first())
                return
            }
            val activityContext: Context = activityRef.get()!!
            val chooserBuilder = MaterialAlertDialogBuilder(activityContext)
            val adapter = GenericListAdapter(ArrayList<Any>(list), 1)
            chooserBuilder.setAdapter(adapter, DialogClickListener(4, this, list))
            val alertDialog: Dialog = chooserBuilder.create()
            alertDialog.show()
        }
    }



        /**
         * Opens a sidebar page for the entity's type, passing ids through fragment arguments or
         * fields; if the activity is gone, nothing is shown.
         */
        fun openEntity(entity: MapEntityInfoPointer) {
        val activity = activityRef.get()

        when (entity.entityType) {
            // 1. PHOTOS
            EntityType.Photo -> {
                val uuid = entity.featureId
                val fragment = PhotoInfoFragment().apply {
                    val args = Bundle()
                    args.putString("photo_uuid", uuid)
                    arguments = args
                }
                activity?.openSidebarFragment(fragment)
            }

            // 2. POINTS / VERTICES
            EntityType.PointFeature, EntityType.Vertex -> {
                // Points and vertices are looked up by vertexId, while photos and tracks use
                // featureId.
                val uuid = entity.vertexId
                val fragment = PointInfoFragment().apply {
                    val args = Bundle()
                    args.putString("point_uuid", uuid)
                    arguments = args
                    pointUuid = uuid
                }
                activity?.openSidebarFragment(fragment)
            }

            // 3. EXTERNAL FEATURES
            EntityType.ExternalFeature -> {
                val fragment = ExtFeatureInfoFragment().apply {
                    selectedFeature = entity
                }
                activity?.openSidebarFragment(fragment)
            }

            // 4. TRACKS
            EntityType.Track -> {
                val trackUuid = entity.featureId
                val pointUuid = entity.vertexId

                val args = Bundle().apply {
                    putString("track_uuid", trackUuid)
                    putString("point_uuid", pointUuid)
                }

                val fragment = TrackInfoFragment().apply {
                    arguments = args
                }

                activity?.openSidebarFragment(fragment)
            }
        }
    }

    /**
     * Undoes the registrations made in init, plus the location listener, so static registries stop
     * holding this ViewModel after it is cleared.
     */
    public override fun onCleared() {
        LocationManager2.removeLocationListener(locationTracker)
        TrackRecorder.listeners.remove(mapLayerListener)
        FeatureTracking.removeListener(overlayListener)
        mapType.removeObserver(mapTypeObserver)
        LoadingDialogs.openProject.removeObserver(projectObserver)
        synchronized(CompassSensor.listeners) { CompassSensor.listeners.remove(headingListener) }
    }

    /**
     * Reapplies the same listeners and settings as setupMap without touching overlays, camera or
     * layers, for use after other code has replaced the map listeners.
     */
    fun resetMapListeners() {
        googleMap?.apply {
            // 1. Camera Movement
            setOnCameraMoveListener(mapListener)

            // 2. Tap Listeners
            setOnMapClickListener(mapListener)

            // 3. Marker Interactions
            setOnMarkerClickListener(mapListener)
            setOnMarkerDragListener(mapListener)

            // === APPLY SETTINGS ===
            setMaxZoomPreference(30f)
            isIndoorEnabled = false
            isBuildingsEnabled = false
            isTrafficEnabled = false
            uiSettings.isTiltGesturesEnabled = false // Keep map 2D
            uiSettings.isMapToolbarEnabled = false
            uiSettings.isRotateGesturesEnabled = true
            uiSettings.isCompassEnabled = false
        }
    }

    /**
     * Must run in a coroutine; layer notification happens on the IO dispatcher, and redraw and
     * hideLoading run after it completes, back on the caller's dispatcher.
     */
    suspend fun reloadTiles() {
        LoadingDialogs.showLoading(2)
        val tileProvider = layerManager.layers
        withContext(Dispatchers.IO) {
            tileProvider.notifyLayersChanged()
        }
        getDrawingView()?.redraw()

        LoadingDialogs.hideLoading(2)

    }

    /**
     * Bounds are in projected coordinates and are converted to LatLng before the camera moves;
     * invalid bounds are ignored.
     */
    fun zoomToBounds(
            b: GeoBounds,
            view: FragmentContainerView,
            paddingPercent: Double
    ) {
        if (!b.isValid()) return
        // Handle Single Point Case
        if (b.width() == 0.0 && b.maxY - b.minY == 0.0) {
            moveCamera(GeoUtils.mercatorToLatLng(b.center()), 16f)
            return
        }

        // If the padded bounds cannot be converted, the camera is left where it is.
        b.expand( paddingPercent ).toLatLngBounds()?.let {
            getActiveCameraHelper()?.zoomToBounds(it, view)
        }

    }

    /**
     * Combines the extents of every layer source, the map renderer and the grid, then fits the
     * camera with padding 1.0; nothing moves when the combined bounds are invalid.
     */
    fun zoomToAllFeatures(view: FragmentContainerView) {
        val layers = layerManager.layers
        val b = GeoBounds()
        synchronized(layers.layers) {
            for (source in layers.layers) {
                b.extend(source.getStyle())
            }
        }
        b.extend(layers.mapRenderer.getStyle())
        b.extend(layers.grid.getStyle())

        if (b.isValid()) {
            b.inflate()
            zoomToBounds(b, view, 1.0)
        }
    }

    // Moves whichever camera is active: drawing view or map
    fun moveCamera(loc: LatLng, zoom: Float) {

        // Bearing is always reset to 0f, so a rotated view turns back to north-up.
        getActiveCameraHelper()?.moveTo(loc, zoom, 0f)
    }


}
