/*
 * Draws the map and handles touch for it: a custom View keeps a ViewTransform between world and
 * screen coordinates and redraws base maps, overlays, layers, features, editing graphics and the
 * GPS fix in that order on each onDraw. Gesture and scale detectors feed touches to a
 * GestureHandler, and onTouchEvent drags a marker that handleLongPress has picked. A 500 ms loop
 * started in onAttachedToWindow watches the transform and reports camera idle, which refreshes the
 * base maps and overlays. Taps are turned into entity hits and sent to ViewListener, and the
 * drawing and hit tests read their items from AppState.mapActivity().
 */
package np.com.softwel.swmaps.cad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import java.util.Timer
import java.util.TimerTask

import c1.Point2D
import c1.Projection
import f1.Photo
import k0.GpsFixStatus
import k0.GpsState
import n0.Layer
import n0.LayerStyle
import n0.LineStyleType
import np.com.softwel.swmaps.R
import v.AppState
import v.ColorUtils
import v.DensityUtils
import x.BaseMap
import x.BoundingBox
import x.GestureHandler
import x.GridOverlay
import x.ViewTransform
import app.map.editor.EditMode
import z0.MapActivityRef
import z0.MapEntity
import z0.MapMarker
import z0.Overlay

class ViewControl(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * One handler object serves as the gesture, scale and double-tap listener, so the three
     * detectors share its state.
     */
    private val gestureHandler = GestureHandler(this)
    private val gestureDetector = GestureDetector(context, gestureHandler)
    private val scaleDetector = ScaleGestureDetector(context, gestureHandler)

    internal var listener: ViewListener? = null

    /**
     * Pick radius in pixels for taps, set to 50 dp in init; with density 2 a marker counts as hit
     * within 100 px of its anchor.
     */
    private var hitRadius: Double = 0.0
    /**
     * World box of the visible screen, rebuilt by updateExtents at the start of every onDraw and
     * read by the zoom-level methods.
     */
    var extents: BoundingBox = BoundingBox()
        private set
    /**
     * Marker being dragged, or null. handleLongPress sets it, and onTouchEvent moves it on
     * ACTION_MOVE and clears it on ACTION_UP.
     */
    private var selectedMarker: MapMarker? = null

    var cameraIdle = false
    var bottomOffset: Float = 0f

    /**
     * Draws the background markers first, then lines, then polygons, so polygons end up on top of
     * the other two.
     */
    private fun drawLayers(canvas: Canvas) {
        AppState.mapActivity()!!.backgroundMarkers()
            .forEach { it.draw(canvas, this) }
        AppState.mapActivity()!!.backgroundLines()
            .forEach { it.draw(canvas, this) }
        AppState.mapActivity()!!.backgroundPolygons()
            .forEach { it.draw(canvas, this) }

    }

    /**
     * Zooms to twice the current zoom, capped at 30000, in steps of 20 ms. Each step multiplies by
     * the tenth root of the total ratio, so ten steps give the full change. Example: zoom 100 and
     * target 200 give a factor of 2^0.1, about 1.0718. The timer stops itself on the first tick
     * after zoom passes the target.
     */
    fun animateZoomIn(cx: Double, cy: Double) {
        var factor: Double
        val currentZoom = zoom

        val targetZoom = 2.0 * zoom
        // Limit the maximum zoom
        val scale = if (targetZoom > 30000) 30000.0 else targetZoom
        // Tenth root of the wanted ratio, so the animation reaches the target in about ten 20 ms
        // ticks.
        factor = Math.pow(scale / currentZoom, 1.0 / 10.0)
        val pt = Point2D(cx, cy)

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    if (zoom > scale)
                        timer.cancel()
                    else
                        zoomAroundPoint(pt, factor)
                }
            }
        }, 0, 20)
    }

    /**
     * Mirror of animateZoomIn. It halves the zoom, keeps it no lower than 0.001, and uses a factor
     * below 1 that is applied every 20 ms until zoom drops under the target.
     */
    fun animateZoomOut(cx: Double, cy: Double) {
        var factor: Double
        val currentZoom = zoom
        var targetZoom = 0.5 * zoom
        targetZoom = if (targetZoom < 0.001) 0.001 else targetZoom
        factor = Math.pow(targetZoom / currentZoom, 1.0 / 10.0)
        val pt = Point2D(cx, cy)

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    if (zoom < targetZoom)
                        timer.cancel()
                    else
                        zoomAroundPoint(pt, factor)
                }
            }
        }, 0, 20)
    }

    /**
     * Draws in two passes. First drawVisible runs for visible lines, polygons and markers, then
     * draw runs for every item whatever its visibility. Within each pass markers are drawn after
     * lines and polygons.
     */
    private fun drawFeatures(canvas: Canvas) {

        AppState.mapActivity()!!.lines().filter { it.isVisible() }.forEach { it.drawVisible(canvas, this) }
        AppState.mapActivity()!!.polygons().filter { it.isVisible() }.forEach { it.drawVisible(canvas, this) }
        AppState.mapActivity()!!.markers().filter { it.isVisible() }.forEach { it.drawVisible(canvas, this) }

        AppState.mapActivity()!!.lines().forEach { it.draw(canvas, this) }
        AppState.mapActivity()!!.polygons().forEach { it.draw(canvas, this) }
        AppState.mapActivity()!!.markers().forEach { it.draw(canvas, this) }

    }

    /**
     * Maps the top-left and bottom-right screen corners back into world coordinates to get the
     * visible box.
     */
    fun updateExtents() {
        extents = BoundingBox(
            transform.toWorld(Point2D(0.0, 0.0)),
            transform.toWorld(Point2D(width.toDouble(), height.toDouble()))
        )
    }

    /**
     * South-west comes from the bottom-left screen corner and north-east from the top-right. If
     * LatLngBounds rejects the pair, because the south latitude is above the north, a zero box at
     * 0,0 is returned instead.
     */
    fun getLatLngBounds(): LatLngBounds {
        val sw = screenToWorld(Point2D(0.0, height.toDouble()))
        val ne = screenToWorld(Point2D(width.toDouble(), 0.0))
        val swLatLng = Projection.toLatLng(sw)
        val neLatLng = Projection.toLatLng(ne)
        try {
            return LatLngBounds(swLatLng, neLatLng)
        } catch (e: Exception) {
            return LatLngBounds(LatLng(0.0, 0.0),LatLng(0.0, 0.0))
        }
    }

    /**
     * Projects both corners, grows a box from south-west to include north-east, and fits the view
     * to that box.
     */
    fun setLatLngBounds(bounds: LatLngBounds) {
        val sw = Projection.fromLatLng(bounds.southwest)
        val ne = Projection.fromLatLng(bounds.northeast)
        val box = BoundingBox(sw)
        box.extend(ne)
        zoomToExtents(box)
    }

    /**
     * Integer tile zoom: log2 of 2·width·worldSize / (256·extent width), rounded down and kept at
     * 0 or above. Example: a ratio of 1024 gives level 10, and a ratio below 1 gives a negative
     * log that is clamped to 0. A NaN result, as from zero width over zero extents, returns 1.
     */
    fun getMapZoomLevel(): Int {
        val canvasSize = 2.0 * width.toDouble()
        val scale = canvasSize * Projection.worldSize() / (256.0 * extents.width())
        val zoomLevel = Math.log(scale) / Math.log(2.0)
        if (zoomLevel.isNaN()) {
            return 1
        } else {
            var level = Math.floor(zoomLevel).toInt()
            return if (level < 0) 0 else level
        }
    }

    /**
     * Same formula as getMapZoomLevel, but with 256 converted from dp to pixels and no rounding or
     * lower clamp, so it can return fractions and negatives. NaN still maps to 1.
     */
    fun getMapZoomLevelF(): Float {
        val canvasSize = 2.0 * width.toDouble()
        val scale = canvasSize * Projection.worldSize() / (DensityUtils.dpToPx(256).toDouble() * extents.width())
        val zoomLevel = Math.log(scale) / Math.log(2.0)
        if (zoomLevel.isNaN()) {
            return 1f
        } else {
            return zoomLevel.toFloat()
        }
    }

    fun addBaseMap(activity: MapActivityRef) {
        backgroundMaps.add(
            BaseMap(
                -66,
                context.getString(R.string.openstreetmap),
                activity.tileSource(),
                false
            )
        )
    }

    /**
     * Long press picks a marker to drag. If the active layer is being edited, it takes the first
     * of that layer's markers within 30 dp, commits the layer and selects it, or returns when none
     * is near. It then searches all editable, draggable map markers near the touch, which needs
     * project editing to be on, and drags the nearest one that is a photo or belongs to the active
     * layer.
     */
    fun handleLongPress(touchPt: Point2D) {
        val tolerance = 30 * DensityUtils.density()
        val myMarkers: MutableList<MapMarker> = mutableListOf()
        val activeLayer = AppState.activeLayer()
        if (activeLayer != null && activeLayer.editMode() != EditMode.NONE) {
            val markers = activeLayer.markers()

            for (marker in markers) {
                if (touchPt.minus(marker.anchor()).length() < tolerance)
                    myMarkers.add(marker)
            }

            // With editing active and no layer marker under the finger, the press ends here,
            // before the map-wide search below.
            if (myMarkers.isEmpty()) return
        }
        if (myMarkers.isNotEmpty()) {
            // The first marker in layer order is taken, not the closest one.
            val nrstMarker = myMarkers[0]
            val dxy = touchPt.minus(nrstMarker.anchor())
            if (Math.abs(dxy.x()) < tolerance && Math.abs(dxy.y()) < tolerance) {
                selectedMarker = nrstMarker
                // The dragged marker is placed 80 dp above the touch point. With density 3 that is
                // 240 px higher on screen.
                val offset = 80.0 * DensityUtils.density()
                val pos = screenToWorld(touchPt.minus(Point2D(0.0, offset)))
                selectedMarker!!.setDragOffset(pos)
                selectedMarker!!.setPosition(Projection.toLatLng(selectedMarker!!.point()))
                AppState.activeLayer()?.commit()
                invalidate()
            }
        }
        // Candidates come from every map marker, not only the active layer, and must be editable,
        // draggable and within 30 dp of the touch.
        var nrstCandidates= mutableListOf<MapMarker>()
        nrstCandidates.addAll(AppState.mapActivity()!!.markers().filter {
            it.isEditable() && it.options().isDraggable() && touchPt.minus(it.anchor()).length() < tolerance
        })

        if (nrstCandidates.isNotEmpty()) {
            Log.e(
                "LongPress",
                "Marker Count: " + nrstCandidates.size
            )
            if (!AppState.project()!!.isEditing()) {
                Toast.makeText(context, "Open editing tool to move points.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            // Marker keys are split on "||". Keys whose first part is PHOTO always pass. Any other
            // key passes only when its second part equals the active layer's name.
            var markerLayer =
                nrstCandidates.filter {
                    if(it.key().split("||")[0]=="PHOTO"){
                        true
                    }
                    else{
                        it.key().split("||")[1] == AppState.project()!!.activeLayer()?.name()}

                }
            // Sorted by distance from the touch point, nearest first, so index 0 is the closest
            // allowed marker.
            val featureLayerMarkers = markerLayer.sortedWith(DistanceComparator(touchPt))
            if (featureLayerMarkers.isEmpty()) {
                Toast.makeText(
                    context,
                    "Select the feature layer as active to move points",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val nrstFeatureLayerMarker = featureLayerMarkers[0]
            var type = nrstFeatureLayerMarker.key().split("||")[0]
            if(type=="PHOTO"){
                val photoFile = nrstFeatureLayerMarker.key().split("||")[1]
                // The second key part is used as the photo's file. The marker is left in place if
                // the photo cannot be loaded or its fix code is not 0.
                val photo = Photo.fromFile(photoFile)
                if (photo == null) return
                if (photo.gpsFix().code() != 0) return
                val bmp = Photo.markerBitmap()
                val dxy = touchPt.minus(nrstFeatureLayerMarker.anchor())

                // Photo markers are hit-tested against half the marker bitmap's size on each axis,
                // not against the 30 dp tolerance.
                if (Math.abs(dxy.x()) < bmp.width/2 && Math.abs(dxy.y()) < bmp.height/2) {
                    selectedMarker = nrstFeatureLayerMarker
                    val offset = 80.0 * DensityUtils.density()
                    val pos = screenToWorld(touchPt.minus(Point2D(0.0, offset)))
                    selectedMarker!!.setDragOffset(pos)
                    selectedMarker!!.setPosition(Projection.toLatLng(selectedMarker!!.point()))
                    invalidate()
                }

            }
            else{
                Log.e("MOVE","Nrst Marker layer: "+nrstFeatureLayerMarker.key().split("||")[1])
                Log.e("MOVE","Current layer: "+AppState.project()!!.activeLayer()?.name())
                val dxy = touchPt.minus(nrstFeatureLayerMarker.anchor())

                if (Math.abs(dxy.x()) < tolerance && Math.abs(dxy.y()) < tolerance) {
                    selectedMarker = nrstFeatureLayerMarker
                    val offset = 80.0 * DensityUtils.density()
                    val pos = screenToWorld(touchPt.minus(Point2D(0.0, offset)))
                    selectedMarker!!.setDragOffset(pos)
                    selectedMarker!!.setPosition(Projection.toLatLng(selectedMarker!!.point()))
                    invalidate()
                }
            }


        }
    }

    /**
     * Hit test for feature items. Markers within hitRadius of their anchor win alone. Lines and
     * polygons within hitRadius are searched only when no marker was hit.
     */
    fun findEntitiesAt(touchPt: Point2D): ArrayList<MapEntity> {
        var entities = ArrayList<MapEntity>()
        AppState.mapActivity()!!.markers()

            .forEach {
                if (touchPt.minus(it.anchor()).length() < hitRadius) entities.add(it)
            }
        if (entities.isNotEmpty()) {
            return entities
        }
        AppState.mapActivity()!!.lines()

            .forEach {
                if (it.distanceTo(touchPt) < hitRadius) entities.add(it)
            }
        AppState.mapActivity()!!.polygons()

            .forEach {
                if (it.distanceTo(touchPt) < hitRadius) entities.add(it)
            }
        return entities
    }

    /**
     * Same marker-first rule as findEntitiesAt, applied to the background markers, lines and
     * polygons.
     */
    fun findGeometriesAt(touchPt: Point2D): ArrayList<MapEntity> {
        var entities = ArrayList<MapEntity>()
        AppState.mapActivity()!!.backgroundMarkers()
            .forEach {
                if (touchPt.minus(it.anchor()).length() < hitRadius) entities.add(it)
            }
        if (entities.isEmpty()) {
            AppState.mapActivity()!!.backgroundLines()
                .forEach {
                    if (it.distanceTo(touchPt) < hitRadius) entities.add(it)
                }
            AppState.mapActivity()!!.backgroundPolygons()
                .forEach {
                    if (it.distanceTo(touchPt) < hitRadius) entities.add(it)
                }
        }
        return entities
    }

    fun tapAt(touchPt: Point2D): Boolean {
        return handleTap(touchPt)
    }

    /**
     * Collects feature and background hits. Between 1 and 20 hits go to onEntitiesTapped with the
     * world point, and the method returns true. No hits or more than 20 are reported as an empty
     * tap, followed by a redraw and false.
     */
    private fun handleTap(touchPt: Point2D): Boolean {
        var entities = ArrayList<MapEntity>()
        entities.addAll(findEntitiesAt(touchPt))
        entities.addAll(findGeometriesAt(touchPt))

        if (entities.size in 1..20) {
            val coords = screenToWorld(touchPt)
            listener?.onEntitiesTapped(entities, coords)
        } else {
            listener?.onEmptyTap(screenToWorld(touchPt))
            invalidate()
            return false
        }
        return true
    }

    /**
     * Draws selection marks for markers and handles for lines and polygons, for both feature and
     * background items, and then for the active layer's own markers, line and polygon.
     */
    private fun drawEntities(canvas: Canvas) {
        AppState.mapActivity()!!.lines().forEach { it.drawHandles(canvas, this) }
        AppState.mapActivity()!!.polygons().forEach { it.drawHandles(canvas, this) }
        AppState.mapActivity()!!.markers().forEach { it.drawSelection(canvas, this) }
        AppState.mapActivity()!!.backgroundMarkers().forEach { it.drawSelection(canvas, this) }
        AppState.mapActivity()!!.backgroundLines().forEach { it.drawHandles(canvas, this) }
        AppState.mapActivity()!!.backgroundPolygons().forEach { it.drawHandles(canvas, this) }
        AppState.activeLayer()?.markers()?.forEach { it.drawSelection(canvas, this) }
        AppState.activeLayer()?.line()?.drawHandles(canvas, this)
        AppState.activeLayer()?.polygon()?.drawHandles(canvas, this)
    }

    private fun drawOverlays(canvas: Canvas) {
        val overlays = AppState.mapActivity()!!.overlays()
        // Sorts the overlay list in place by ascending zOrder, so lower values are drawn first and
        // higher ones on top.
        if (overlays.size > 1) overlays.sortWith(ZOrderComparator())
        AppState.mapActivity()!!.overlays()
            .forEach {
                if (it.isActive()) it.renderer().draw(canvas, this)
            }
    }

    private fun drawGpsPosition(canvas: Canvas) {
        // After 10 seconds with no new fix the status is forced to Invalid, and the marker is
        // hidden until GpsState reports again.
        if (System.currentTimeMillis() - GpsState.lastFixTime() > 10000L)
            GpsState.setStatus(GpsFixStatus.Invalid)

        if (GpsState.status() == GpsFixStatus.Invalid) return
        val positionMarker = Paint().apply {
            color = GpsState.status().color()
            strokeWidth = 1.0f * DensityUtils.density()
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        val circle = Paint(positionMarker)
        val accuracyPaint = Paint(positionMarker)
        circle.apply { style = Paint.Style.STROKE }
        accuracyPaint.apply { color = ColorUtils.withAlpha(GpsState.status().color(), 30) }
        val world = Projection.fromLatLon(GpsState.latitude(), GpsState.longitude())
        val screen = worldToScreen(world)
        // Accuracy radius in pixels: the accuracy is added to the world x coordinate and the
        // screen distance from the fix point is measured.
        val r = worldToScreen(world + Point2D(GpsState.accuracy(), 0.0)) - screen

        // Drawing order: a fill at alpha 30 for accuracy, its outline, a 14 dp solid dot, then a 3
        // dp white ring around the dot.
        canvas.drawCircle(screen.xf(), screen.yf(), r.length().toFloat(), accuracyPaint)
        canvas.drawCircle(screen.xf(), screen.yf(), r.length().toFloat(), circle)
        canvas.drawCircle(screen.xf(), screen.yf(), 14.0f * DensityUtils.density(), positionMarker)
        circle.apply {
            color = Color.WHITE
            strokeWidth = 3.0f * DensityUtils.density()
        }
        canvas.drawCircle(screen.xf(), screen.yf(), 14.0f * DensityUtils.density(), circle)
    }

    private fun drawEditingOverlay(canvas: Canvas) {
        AppState.activeLayer()?.drawEditing(canvas, this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        updateExtents()

        // The canvas is cleared, filled dark grey and the grid drawn before the visibility check,
        // so a hidden view still paints its background.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawColor(Color.argb(255,33, 33, 33))
        grid.draw(canvas, this)

        if (visibility != VISIBLE)
            return

        val activity = AppState.mapActivity()
        // Only the base map whose id matches the activity's current one is drawn. With no activity
        // none is drawn.
        backgroundMaps.firstOrNull { activity != null && it.id() == activity.currentBaseMapId() }?.draw(canvas, this)
        drawOverlays(canvas)
        drawEntities(canvas)
        drawLayers(canvas)
        drawFeatures(canvas)
        drawEditingOverlay(canvas)
        drawGpsPosition(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the camera-idle polling loop, which reposts itself through the view's handler.
        runnable.run()
    }

    /**
     * Snapshot of the 9 transform elements from the previous poll. It starts as all zeros, so the
     * first poll always counts as movement.
     */
    var lastTransform: DoubleArray = DoubleArray(9)

    var runnable: Runnable = object : Runnable {

        // Runs every 500 ms. Any change in the transform since the last snapshot marks the camera
        // as moving. The first poll with no change after movement calls onCameraIdle and
        // refreshLayers once, and cameraIdle stops repeats until the next movement. Exceptions are
        // dropped, and the finally block reposts the loop while the view has a handler.
        override fun run() {
            // Polls the transform and reports once the camera has stopped moving
            var idle = true
            try {
                for (i in 0..8) {
                    val e = transform.elements()[i]
                    val l = lastTransform[i]
                    if (e != l) {
                        cameraIdle = false
                        idle = false
                    }
                }
                if (!cameraIdle && idle) {
                    listener?.onCameraIdle()
                    refreshLayers()
                    cameraIdle = true
                }
                for (i in 0..8) {
                    lastTransform[i] = transform.elements()[i]
                }
                // Redraws every poll, even when idle, so time-based drawing such as the GPS status
                // stays current.
                invalidate()
            } catch (e: Exception) {
            } finally {
                if (handler != null) handler!!.postDelayed(this, 500)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        scaleDetector.onTouchEvent(ev)

        if (selectedMarker != null) {
            // A marker is being dragged
            if (ev.action == MotionEvent.ACTION_UP) {
                // Commits only when the active layer is in an edit mode. When there is no active
                // layer the comparison is null against NONE, which is not equal, so commit is
                // called on null and does nothing.
                if (AppState.activeLayer()?.editMode() != EditMode.NONE) {
                    AppState.activeLayer()?.commit()
                }
                if (listener != null) {
                    listener!!.onMarkerMoved(selectedMarker!!)
                }
                selectedMarker = null
            } else if (ev.action == MotionEvent.ACTION_MOVE) {
                val offset = 80f * DensityUtils.density()
                val pos = screenToWorld(Point2D(ev.x.toDouble(), (ev.y - offset).toDouble()))
                selectedMarker!!.setPosition(Projection.toLatLng(pos))
                if (AppState.activeLayer()?.editMode() != EditMode.NONE) {
                    AppState.activeLayer()?.commit()
                }
            }
        }
        invalidate()
        return true
    }

    var backgroundMaps = ArrayList<BaseMap>()
    /**
     * Starts as scale(1.0, -1.0), the same base that zoomToExtents resets to before it translates
     * and zooms.
     */
    var transform = ViewTransform.scale(1.0, -1.0)
    var grid = GridOverlay()
    val markerSymbols = HashMap<String, LayerStyle.MarkerSymbol>()
    val lineStyles = HashMap<String, Paint>()
    val polygonStyles = HashMap<String, Paint>()
    private var scaling = false
    var redPaint = Paint()
    var greenPaint = Paint()

    init {
        // Must be clickable to receive clicks
        isClickable = true
        gestureDetector.setOnDoubleTapListener(gestureHandler)
        redPaint.apply {
            color = Color.RED
            strokeWidth = 4f * DensityUtils.density()
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        greenPaint.apply {
            color = Color.GREEN
            strokeWidth = 4f * DensityUtils.density()
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        // 50 dp in pixels. Used by the tap hit tests, while long press uses its own 30 dp
        // tolerance.
        hitRadius = 50.0 * DensityUtils.density()
    }

    fun setListener(lis: ViewListener) {
        listener = lis
    }

    /**
     * Marks as selected the base map whose id matches the activity's current one, refreshes every
     * base map, then refreshes each overlay renderer.
     */
    fun refreshLayers() {
        for (map in backgroundMaps) {
            val activity = AppState.mapActivity()
            map.setSelected(activity != null && activity.currentBaseMapId() == map.id())
            map.refresh(this)
        }
        val activity = AppState.mapActivity()
        if (activity != null ) {
            activity.overlays().forEach { it.renderer().refresh(this) }
        }
    }

    /**
     * Only markerSymbols is cleared. Line and polygon paints are overwritten by key, so old keys
     * stay. Type names and layer names share lineStyles, and a layer named like a line type
     * replaces that type's paint.
     */
    fun loadStyles() {
        markerSymbols.clear()
        for (type in LineStyleType.all()) {
            val ps = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 4 * DensityUtils.density()
                color = type.color()
                isAntiAlias = true
            }
            lineStyles[type.name()] = ps
        }
        for (layer in Layer.all()) {
            val layerStyle = layer.style()
            // Each layer's default symbol is stored under the layer name, built with empty strings
            // for both arguments.
            markerSymbols.put(layer.name(), layerStyle.markerSymbol("", ""))
            val lps = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = layerStyle.lineWidth() * DensityUtils.density()
                color = layerStyle.lineColor()
                isAntiAlias = true
            }
            val fps = Paint().apply {
                style = Paint.Style.FILL
                color = layerStyle.fillColor()
                isAntiAlias = true
            }
            lineStyles[layer.name()] = lps
            polygonStyles[layer.name()] = fps
        }
    }

    val zoom: Double
        get() = transform.elements()[0]

    /**
     * Fits the box into the view by the smaller of the two axis ratios, so the whole box shows.
     * Example: a 1000x500 px view and a 200x200 box give min(5, 2.5) = 2.5. The transform is
     * reset, translated so the box center is moved by half the view size, then zoomed around that
     * center.
     */
    fun zoomToExtents(b: BoundingBox) {
        val scale = Math.min(
            width.toDouble() / b.width(),
            height.toDouble() / b.height()
        )
        transform = ViewTransform.scale(1.0, -1.0)
        transform = transform.times(
            ViewTransform.translate(
                (width / 2).toDouble() - b.center().x(),
                (-height / 2).toDouble() - b.center().y()
            )
        )
        transform = transform.times(ViewTransform.zoomAt(b.center().x(), b.center().y(), scale))
        invalidate()
    }

    fun zoomIn() {
        animateZoomIn(width.toDouble() / 2, height.toDouble() / 2)
    }

    fun zoomOut() {
        animateZoomOut(width.toDouble() / 2, height.toDouble() / 2)
    }


    fun zoomAroundPoint(pt: Point2D, z: Double) {
        // The zoom is premultiplied, so it acts about a screen point on top of the existing
        // transform.
        transform = ViewTransform.zoomAt(pt.x(), pt.y(), z).times(transform)
        invalidate()
    }

    fun worldToScreen(pt: Point2D): Point2D {
        return transform.toScreen(pt)
    }

    fun screenToWorld(pt: Point2D): Point2D {
        return transform.toWorld(pt)
    }

    fun setScaling(scaling: Boolean) {
        this.scaling = scaling
    }

    fun isScaling(): Boolean {
        return scaling
    }

    interface ViewListener {
        fun onEntitiesTapped(entities: ArrayList<MapEntity>, position: Point2D): Boolean

        fun onEmptyTap(position: Point2D): Boolean

        fun onCameraIdle()

        fun onMarkerMoved(marker: MapMarker)
    }

    /**
     * Casts both items to Overlay and orders them by ascending zOrder. Any other type causes a
     * ClassCastException.
     */
    class ZOrderComparator<T> : Comparator<T> {
        override fun compare(p0: T, p1: T): Int {
            return compareValues((p0 as Overlay).zOrder(), (p1 as Overlay).zOrder())
        }

    }

    /**
     * Compares markers by their distance from a reference point
     */
    class DistanceComparator<T>(val refPoint: Point2D) : Comparator<T> {
        /**
         * Casts to MapMarker and compares the screen distances from refPoint to each anchor,
         * ascending.
         */
        override fun compare(p0: T, p1: T): Int {
            return compareValues(
                refPoint.minus(
                    (p0 as MapMarker).anchor()
                ).length(), refPoint.minus(
                    (p1 as MapMarker).anchor()
                ).length()
            )
        }

    }
}
