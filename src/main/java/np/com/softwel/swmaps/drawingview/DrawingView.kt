/*
 * Renders a pannable, zoomable map onto an Android View and turns touch input into changes to one
 * affine transform from Web Mercator world coordinates to screen pixels. Gesture detectors, zoom
 * timer tasks and zoomAt change `transform` and set redrawPending. onDraw then rebuilds the whole
 * frame from the shared MapViewModel: background, grid, tile layers, track, route, measurement
 * shape, GNSS fix and vertex-mover markers, painted in that order so later items sit on top.
 * extents is refreshed only by updateExtents, which redraw and onDraw call, so getMapZoomLevel
 * reflects the transform as of the last such call. Dragging a measure point is split between
 * selectNearestMarker, which picks the point, and onTouchEvent, which moves it and clears the
 * selection.
 */
package np.com.softwel.swmaps.drawingview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.android.gms.maps.model.LatLng
import app.util.DisplayScale
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.gnss3.FixType
import app.net.call.FeatureBinding
import app.map4.MapType
import app.map4.MapViewModel
import app.map3.AffineTransform
import app.map3.MapGestureListener
import app.map3.MapCallback
import app.map3.TileLayerRenderer
import app.map3.TouchRunnable
import app.map3.ZoomTimerTask
import app.measure.MeasureController
import app.measure.MeasureMode
import app.feature.LayerTileProvider
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R
import app.gnss.AppUtils
import app.map.ItemComparator
import app.map.MultiRoleHandler
import map.RouteRenderer
import app.context.ProjectHelper
import app.project.db.MapTileProvider
import java.util.Timer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round

class DrawingView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Marker bitmaps are this many pixels square, 64 scaled by the display factor. onDraw anchors
     * them at the bottom centre so the pin tip lands on the point.
     */
    private val markerSize = (64 * DisplayScale.scale()).toInt()
    private val redMarkerBitmap =
        AppCompatResources.getDrawable(context, R.drawable.location_marker_red_24dp)!!
            .toBitmap(markerSize, markerSize)
    private val greenMarkerBitmap =
        AppCompatResources.getDrawable(context, R.drawable.location_marker_green_24dp)!!
            .toBitmap(markerSize, markerSize)
    val paint = Paint()


    /**
     * Resolved on first use from the hosting context, which must be a ViewModelStoreOwner or the
     * cast throws. All map state that onDraw reads comes from this shared model.
     */
    private val mapViewModel: MapViewModel by lazy {
        ViewModelProvider(context as ViewModelStoreOwner)[MapViewModel::class.java]
    }

    /**
     * World-space rectangle visible in the view, recomputed only by updateExtents from the inverse
     * transform of the two view corners.
     */
    var extents: GeoBounds = GeoBounds()
        private set
    /**
     * Starts with scale 1 on x and -1 on y in diagonal entries 0 and 4, with the matching inverse
     * entries set to their reciprocals. This makes world y, which grows northward, run up the
     * screen while view y grows downward. onDraw builds the same starting transform when it finds
     * non-finite entries.
     */
    var transform = run {
        val transform = AffineTransform()
        val matrix = transform.matrix
        matrix[0] = 1.0
        matrix[4] = -1.0
        val invMatrix = transform.inverseMatrix
        invMatrix[0] = 1.0 / matrix[0]
        invMatrix[4] = 1.0 / matrix[4]
        transform
    }
    var lastTransform = DoubleArray(9)

    /**
     * Holds the grid style: primary is read as a DoubleArray of candidate line spacings in world
     * units, and secondary and tertiary are the Paints for ordinary lines and for lines through
     * world zero.
     */
    private val gridStyles = FeatureBinding(8)

    private val gestureDetector: GestureDetector
    private val scaleDetector: ScaleGestureDetector
    private val path: Path
    private val trackPaint: Paint
    /**
     * zoomIn and zoomOut set this and return at once while it is true, so a second call cannot
     * start an overlapping animation.
     */
    var animating = false

    /**
     * Rebuilt from the layer manager's store on each redraw call and used only for tile
     * prefetching; onDraw draws from its own sorted copy instead.
     */
    private val layers = ArrayList<MapTileProvider>()
    private val touchRunnable: TouchRunnable
    internal var listener: MapCallback? = null
    /**
     * Set whenever the view state changes and cleared at the start of onDraw.
     */
    var redrawPending = false

    /**
     * Animates a doubling of the x scale, capped at 30000, around view point (x, y). The task
     * starts at once and repeats every 10 ms with factor = (end/start)^0.1, so ten steps reach
     * end: going from 100 to 200, each step multiplies by about 1.0718. The last argument is 0
     * here, where zoomOut passes 1.
     */
    fun zoomIn(x: Double, y: Double) {
        if (animating) return
        animating = true
        val start = getZoom()
        var end = start * 2

        if (end > 30000) end = 30000.0
        val factor = (end / start).pow(0.1)
        val pt = Vec2(x,y)
        val t = Timer()
        t.schedule(ZoomTimerTask(this, end, t, pt, factor, 0), 0, 10)

    }

    /**
     * Halves the x scale around (x, y) using the same ten-step timer scheme as zoomIn. Going from
     * 100 to 50, each step multiplies by about 0.933.
     */
    fun zoomOut(x: Double, y: Double) {
        if (animating) return
        animating = true
        val start = getZoom()
        var end = start * 0.5
        // The x scale stays above 1e-5 pixels per world unit, about zoom level 0.7; zoomOutStep
        // stops below level 1.
        if (end < 0.00001) end = 0.00001
        val factor = (end / start).pow(0.1)  // end = start*f^10
        val pt = Vec2(x, y)
        val t = Timer()
        t.schedule(ZoomTimerTask(this, end, t, pt, factor, 1), 0, 10)
    }

    /**
     * View corner (0,0) maps to the top-left world point and (width, height) to the bottom-right.
     * Because the y axis is flipped, the first corner has the larger world y.
     */
    fun updateExtents() {
       extents = GeoBounds(transform.inverseTransform(Vec2(0.0,0.0)), transform.inverseTransform(
           Vec2(width.toDouble(), height.toDouble())))
    }

    /**
     * Scales the transform by f around view point pt and requests a redraw. Zooming in is refused
     * once the integer zoom level passes 32, while zooming out is always applied. The level is
     * computed from extents, so it lags until updateExtents next runs.
     */
    fun zoomAt(pt: Vec2, f: Double) {
        val z = getMapZoomLevel()
        if (z > 32 && f > 1) return
        transform = AppUtils.scaleAround(pt.x, pt.y, f).concat(transform)
        redrawPending = true
    }

    /**
     * Selects the measurement point nearest to a touch, within 30 scaled pixels, and at once moves
     * it 80 scaled pixels up the screen so the marker sits above the finger. This matches the
     * offset onTouchEvent uses while dragging. Nothing happens when no measure mode is active or
     * there are no points, and on equal distances indexOf keeps the first point.
     */
    fun selectNearestMarker(touchPt: Vec2) {
        val minDistance = 30 * DisplayScale.scale()
        if (mapViewModel.measureController.mode.value == MeasureMode.NONE) return

        val markerPoints = mapViewModel.measureController.points.map { point ->
            val mp = GeoUtils.latLngToMercator(point)
            toViewPoint(mp)
        }
        if (markerPoints.isNullOrEmpty()) return

        val min = markerPoints.map { mp ->
            touchPt.minus(mp).length()
        }.min()!!

        val selectedIndex = markerPoints.map { mp ->
            touchPt.minus(mp).length()
        }.indexOf(min)
        // The index is found before this distance check but stored only after it, so a touch too
        // far from every point leaves the current selection unchanged.
        if (min > minDistance) return

        mapViewModel.measureController.selectedIndex = selectedIndex
        val selectedPoint = markerPoints[selectedIndex]
        val pp1 = selectedPoint.minus(Vec2(0.0, 80.0 * DisplayScale.scale()))
        val np = toWorldPoint(pp1)
        val gp = GeoUtils.mercatorToLatLng(np)
        mapViewModel.measureController.updatePoint(gp)
        redrawPending = true
    }

    fun toViewPoint(v: Vec2): Vec2 =
        transform.transform(v)

    fun toWorldPoint(pt: Vec2): Vec2 =
        transform.inverseTransform(pt)

    /**
     * Zoom level is log2 of how many 256-pixel tiles would span the full Web Mercator width (2 ×
     * 20037508.34 m) at the current scale and view width. Example: a width of 1024 px showing
     * 40075016.7 m gives log2(4) = 2. NaN gives 1 and negative rounded levels give 0. Displays
     * with a scale factor below 1 then get one level added, after that clamp.
     */
    fun getMapZoomLevel(): Int {

        val z = ln((width.toDouble() * 2.0 * 20037508.34278924) / (extents.width() * 256.0)) / ln(2.0)
        if (z.isNaN()) return 1
        val y = round(z).toInt()
        if (y < 0) return 0
        return if (DisplayScale.scale() < 1.0) y + 1 else y
    }

    /**
     * Unrounded form of getMapZoomLevel, with the same NaN and small-display handling but no clamp
     * at 0.
     */
    fun getMapZoomLevelF(): Float {

        val z = ln((width.toDouble() * 2.0 * 20037508.34278924) / (extents.width() * 256.0)) / ln(2.0)
        if (z.isNaN()) return 1f
        if (DisplayScale.scale() < 1.0) return z.toFloat() + 1
        return z.toFloat()
    }

    /**
     * Measures 200 view pixels across the centre in world units to get Mercator meters per pixel.
     * It then multiplies by cos(latitude) at the left sample to give ground meters: at latitude
     * 60°, 2 Mercator meters per pixel becomes 1 ground meter.
     */
    fun getMetersPerPixel(): Double {
        val px = transform.inverseTransform(Vec2((width / 2.0) - 100.0, height / 2.0))
        val px2 = transform.inverseTransform(Vec2((width / 2.0) + 100.0, height / 2.0))
        val mpp = px2.minus(px).length() / (2 * 100)
        return mpp * cos(Math.toRadians(GeoUtils.mercatorToLatLng(px).latitude))
    }

    /**
     * Returns the x scale entry of the matrix, in pixels per world unit; zoomIn and zoomOut
     * animate this value.
     */
    fun getZoom(): Double {
        return transform.matrix[0]
    }

    /**
     * Refreshes extents and asks each visible layer to prefetch tiles for the current view, plus
     * the OSM base layer when that map type is active. Returns before any work only when drawing
     * mode is exactly false, so a null value does not stop it. Elapsed time is logged in
     * milliseconds.
     */
    fun redraw() {
        val startNs = System.currentTimeMillis()
        val startNSec = System.nanoTime()
        if (mapViewModel.drawingMode.value == false) return
        updateExtents()

        layers.clear()
        layers.addAll((mapViewModel.layerManager.source as MultiRoleHandler).store as ArrayList<MapTileProvider>)

        for (tp in layers) {
            if (!tp.visible) continue
            tp.prefetchTiles(this)
        }

        if (mapViewModel.mapType.value == MapType.OSM) {
            mapViewModel.osmLayer.prefetchTiles(this)
        }
        redrawPending = true
        val tot = System.nanoTime() - startNSec
        Log.e("DV", "Map Update in ${tot / 1000 / 1000} ms")

    }

    init {
        // A copy, not the live array, so lastTransform keeps the starting values when transform
        // later changes.
        lastTransform = transform.matrix.clone()

        // One listener instance receives taps, double taps, scale gestures and generic motion
        // events, and is given this view to act on.
        val mapGestureListener = MapGestureListener()
        mapGestureListener.view = this

        this.gestureDetector = GestureDetector(getContext(), mapGestureListener)
        this.scaleDetector = ScaleGestureDetector(getContext(), mapGestureListener)
        this.path = Path()
        this.trackPaint = Paint()
        this.touchRunnable = TouchRunnable(this)
        super.setClickable(true)
        this.gestureDetector.setOnDoubleTapListener(mapGestureListener)
        this.setOnGenericMotionListener(mapGestureListener)

        trackPaint.setStrokeWidth(5f)
        trackPaint.setAntiAlias(true)
        trackPaint.setStyle(Paint.Style.STROKE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The touch runnable is run once each time the view is attached to a window.
        touchRunnable.run()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Cleared first, so any change made while this frame draws sets it again.
        redrawPending = false
        // The finiteness check below reads this local reference. After a reset, the drawing code
        // uses the new this.transform through toViewPoint and toWorldPoint.
        val transform = this.transform
        // reset the transform when it holds NaN or infinite values
        while (true) {
            // Both the matrix and its inverse are checked. The first bad entry among the 9
            // triggers one reset and the inner break ends the scan, while the outer loop always
            // exits after a single pass.
            for (i in 0..8) {
                if (transform.matrix[i].isNaN() || transform.matrix[i].isInfinite()
                    || transform.inverseMatrix[i].isNaN() || transform.inverseMatrix[i].isInfinite()
                ) {
                    val resetTransform: AffineTransform = AffineTransform()
                    val matrix = resetTransform.matrix
                    matrix[0] = 1.0
                    matrix[4] = -1.0
                    val invMatrix = resetTransform.inverseMatrix
                    invMatrix[0] = 1.0 / matrix[0]
                    invMatrix[4] = 1.0 / matrix[4]
                    this.transform = resetTransform
                    // lastTransform now refers to the new matrix array itself rather than to a
                    // copy.
                    lastTransform = matrix
                    break
                }
            }
            break
        }
        updateExtents()
        // Clears to transparent and then fills opaque dark grey, so the background is painted even
        // when drawing mode is off and the method returns next.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawColor(Color.argb(255, 33, 33, 33))
        if (mapViewModel.drawingMode.value == false) return

        updateExtents()
        val secondaryPaint = gridStyles.secondary as Paint
        val tertiaryPaint = gridStyles.tertiary as Paint

        val width = canvas.width.toDouble()
        val height = canvas.height.toDouble()
        // World corners of the view: (ebrx, ebty) is the top-left and (ebox, eboy) the
        // bottom-right, so ebty lies above eboy in world y.
        var e1 = toWorldPoint(Vec2(0.0, 0.0))
        val ebrx = e1.x
        val ebty = e1.y
        val e = toWorldPoint(Vec2(width, height))
        val ebox = e.x
        val eboy = e.y

        // World span of the shorter screen side: the height span in landscape, the width span
        // otherwise.
        val edx = if (width > height) ebty - eboy
        else ebox - ebrx


        // Picks the first spacing, in array order, that gives at least five lines across that span
        // or equals 0.001; 1.0 is used when none matches. Example: a span of 3000 skips 1000 (3
        // lines) and takes 500 (6 lines).
        val scale :Double = (gridStyles.primary as DoubleArray)
            .map { scale ->
            scale / 1.0
        }.find { d ->
            (edx / d) >= 5 || d == 0.001
        }?:1.0

        val ndiv = edx / scale
        // The grid is skipped when more than 25 lines would cross the shorter side.
        if (!(ndiv > 25)) {
            // Starts at the first multiple of the spacing at or to the right of the left edge:
            // spacing 100 and left edge -250 give ceil(-2.5) × 100 = -200. The do-while always
            // draws one line, even if it lies past the right edge.
            var x = ceil(ebrx / scale) * scale
            do {
                val pEnd = Vec2(x, ebty)
                val e = Vec2(x, eboy)
                val pstart_v = toViewPoint(pEnd)
                val py = pstart_v.y
                val px = pstart_v.x
                val pe_v = toViewPoint(e)
                val ey = pe_v.y
                val ex = pe_v.x
                // The line through world x = 0 uses the tertiary paint, and the 1e-8 tolerance
                // absorbs floating-point error from repeated x += scale.
                if (abs(x - 0.0) < 1e-8)
                    canvas.drawLine(
                        px.toFloat(),
                        py.toFloat(),
                        ex.toFloat(),
                        ey.toFloat() - 2,
                        tertiaryPaint
                    )
                else
                    canvas.drawLine(
                        px.toFloat(),
                        py.toFloat(),
                        ex.toFloat(),
                        ey.toFloat() - 2,
                        secondaryPaint
                    )
                x += scale
            } while (x < ebox)

            // Horizontal lines run from the bottom edge, the lowest world y, upward until the top
            // edge, again with the y = 0 line in tertiary paint.
            var y = ceil(eboy / scale) * scale
            while (true) {
                val pEnd = Vec2(ebrx, y)
                val e = Vec2(ebox, y)
                val pstart_v = toViewPoint(pEnd)
                val py = pstart_v.y
                val px = pstart_v.x
                val pe_v = toViewPoint(e)
                val ey = pe_v.y
                val ex = pe_v.x
                if (abs(y - 0.0) < 1e-8)
                    canvas.drawLine(
                        px.toFloat(),
                        py.toFloat(),
                        ex.toFloat(),
                        ey.toFloat(),
                        tertiaryPaint
                    )
                else
                    canvas.drawLine(
                        px.toFloat(),
                        py.toFloat(),
                        ex.toFloat(),
                        ey.toFloat(),
                        secondaryPaint
                    )
                y += scale
                if (!(y < ebty)) break
            }
        }
        // Tiles, tracks and overlays are drawn only when the view is visible; the background and
        // grid above do not depend on this.
        if (this.visibility != VISIBLE) return
        val mapViewModel = this.mapViewModel
        val mapType = mapViewModel.mapType
        val pointEditor = mapViewModel.pointEditor
        val layerManager = mapViewModel.layerManager

        // Painter's order: OSM base tiles first, then visible layers sorted by ItemComparator(12),
        // then the layer provider's own tile cache, each drawn over the previous.
        if (mapType.value == MapType.OSM) {
            val osmLayer = mapViewModel.osmLayer

            (osmLayer.cacheHolder.value as TileLayerRenderer)
                .drawTiles(canvas, this)

        }
        val layerSource = layerManager.source as MultiRoleHandler
        val layerProvider: LayerTileProvider = layerManager.layers
        val layers: List<MapTileProvider> =
            (layerSource.store as List<MapTileProvider>).sortedWith(ItemComparator(12))

        for (network in layers) {
            if (!network.visible) continue
            (network.cacheHolder.value as TileLayerRenderer).drawTiles(canvas, this)
        }

        (layerProvider.tileCache.value as TileLayerRenderer).drawTiles(canvas, this)

        val context: Context = App.appContext
        val pref = ProjectHelper.getPreferences()
        // Track drawing is controlled by this project preference and is on when the preference is
        // unset.
        val visible = pref.getBoolean("MAP_TRACKS_VISIBLE", true)
        if (visible) {

            val trackRenderer = layerProvider.mapRenderer

            val polyline = trackRenderer.polyline
            if (polyline != null) {
                // clip the track points (EPSG:3857) to the visible extents
                val originLatLngPoints = polyline.points
                val mercatorPoints = originLatLngPoints
                    .map { latLng -> GeoUtils.latLngToMercator(latLng) }
                val clippedLines = GeoUtils.splitLineByBounds(extents, mercatorPoints)

                // path is a field reused across frames, so it is reset before the track is
                // rebuilt.
                path.reset()

                trackPaint.setColor(polyline.color)

                // Each clipped piece starts with moveTo, so pieces that leave and re-enter the
                // view are not joined across the gap.
                for (line in clippedLines) {
                    val transformed = line.map { pt -> this.transform.transform(pt) }
                    if (transformed.isNullOrEmpty()) continue
                    path.moveTo(
                        transformed.first().x.toFloat(),
                        transformed.first().y.toFloat()
                    )
                    for (i in 1 until transformed.size) {
                        val pt = transformed[i]
                        path.lineTo(pt.x.toFloat(), pt.y.toFloat())
                    }
                }

                canvas.drawPath(path, trackPaint)
            }
        }


        val routeRenderer = mapViewModel.routeRenderer

        val polyline = routeRenderer.polyline
        // A route is drawn only when it is highlighted and holds at least two points. Only its
        // first two points are used, as one segment from the first to the second.
        val linePoints = if (routeRenderer.highlighted) polyline?.points else null
        if (linePoints != null && linePoints.size >= 2) {
            val it = linePoints[0]
            val start = GeoUtils.latLngToMercator(it).let {
                toViewPoint(it)
            }
            val e = linePoints[1]
            val end = GeoUtils.latLngToMercator(e).let {
                toViewPoint(it)
            }
            val ebty = end.y
            val ebox = end.x
            val px = start.x.toFloat()
            val py = start.y.toFloat()
            val ex = ebox.toFloat()
            val ey = ebty.toFloat()

            // draw a cross at the end point
            val paint = RouteRenderer.strokePaint
            canvas.drawLine(px, py, ex, ey, paint)
            // Half-length of each cross arm, 12 scaled pixels.
            val hs = 12 * DisplayScale.scale()

            canvas.also {
                // These locals shadow the segment end, so the diagonals run from (ex-hs, ey-hs) to
                // (ex+hs, ey+hs) and from (ex+hs, ey-hs) to (ex-hs, ey+hs).
                val px = ex - hs
                val py = ey - hs
                val ex = ex + hs
                val ey = ey + hs
                canvas.drawLine(px, py, ex, ey, paint)
                canvas.drawLine(ex, py, px, ey, paint)
            }
        }
        val measureController: MeasureController = mapViewModel.measureController
        // This paint is shared through MeasureController, so its style and colour are set here on
        // every frame before use.
        val paint = MeasureController.strokePaint
        val measureMode = measureController.mode
        if (measureMode.value != MeasureMode.NONE && measureController.points.isNotEmpty()) {
            val points = measureController.points.map { latLng ->
                GeoUtils.latLngToMercator(latLng).let {
                    toViewPoint(it)
                }
            }
            val isArea = measureMode.value == MeasureMode.AREA
            if (!points.isNullOrEmpty()) {
                val path = Path()
                path.moveTo(points[0].x.toFloat(), points[0].y.toFloat())
                for (i in 1 until points.size) {
                    path.lineTo(points[i].x.toFloat(), points[i].y.toFloat())
                }


                // Area mode closes the ring and fills it magenta at alpha 80 before the opaque
                // outline is drawn over it; distance mode draws only the open outline.
                if (isArea) {
                    path.close()
                    paint.setStyle(Paint.Style.FILL)
                    paint.setColor(
                        Color.argb(
                            80,
                            Color.red(Color.MAGENTA),
                            Color.green(Color.MAGENTA),
                            Color.blue(Color.MAGENTA)
                        )
                    )
                    canvas.drawPath(path, paint)
                }
                paint.setStyle(Paint.Style.STROKE)
                paint.setColor(Color.MAGENTA)
                canvas.drawPath(path, paint)


                // Draw points on top
                for (pt in points) {
                    // Markers are anchored at the bottom centre: shifted left by half the bitmap
                    // size and up by its full height.
                    canvas.drawBitmap(
                        MeasureController.markerBitmap,
                        pt.x.toFloat() - (MeasureController.markerSize/2.0f),
                        pt.y.toFloat() - (MeasureController.markerSize.toFloat()),
                        paint
                    )
                }
            }
        }
        val lastFix = true.let {
            mapViewModel.locationTracker.lastFix
        }
        // The position is drawn only for a fix at most 10000 ms old whose type is not Invalid, in
        // the colour that the fix type supplies.
        if (lastFix != null && (System.currentTimeMillis() - lastFix.timestamp) <= 10000) {
            val ftype = lastFix.fixType
            if (ftype != FixType.Invalid) {
                val paint = Paint()
                paint.setColor(ftype.color)
                paint.strokeWidth = 1.0f * DisplayScale.scale()
                paint.setAntiAlias(true)
                paint.setDither(true)
                paint.setFilterBitmap(true)
                paint.setStyle(Paint.Style.FILL)
                // stroke and fill start as copies of the base paint; fill keeps the same colour at
                // alpha 30 for the accuracy disc.
                val stroke = Paint(paint)
                val fill = Paint(paint)
                stroke.setStyle(Paint.Style.STROKE)
                fill.setColor(
                    Color.argb(
                        30,
                        Color.red(ftype.color),
                        Color.green(ftype.color),
                        Color.blue(ftype.color)
                    )
                )

                val r = lastFix.horizontalAccuracy

                val mpoint = GeoUtils.latLonToMercator(lastFix.latitude, lastFix.longitude)
                // The accuracy radius in pixels comes from projecting a point offset by r ground
                // meters along x, scaled to Mercator meters by 1 / cos(latitude).
                val ed = mpoint.plus(Vec2(r / cos(Math.toRadians(lastFix.latitude)), 0.0))
                val rebox = toViewPoint(ed)
                val ebox = toViewPoint(mpoint)
                val eboy = ebox.y
                val ebx = ebox.x
                // The length of this screen vector is the circle radius in pixels. Example: r = 5
                // m at latitude 60° has cos = 0.5, giving a 10 Mercator-meter offset that is then
                // projected to the screen.
                val rpt = rebox.minus(ebox)
                val r1 = rpt.length()

                // Drawing order: the translucent accuracy disc, its outline, then a solid dot of
                // radius 14 scaled pixels with a white ring 3 scaled pixels wide. The stroke paint
                // is changed only after the accuracy outline has used it.
                canvas.apply {
                    drawCircle(
                        ebx.toFloat(), eboy.toFloat(),
                        r1.toFloat(), fill
                    )
                    drawCircle(
                        ebx.toFloat(), eboy.toFloat(),
                        r1.toFloat(), stroke
                    )
                    drawCircle(ebx.toFloat(), eboy.toFloat(), 14f * DisplayScale.scale(), paint)
                    stroke.setColor(Color.WHITE)
                    stroke.strokeWidth = 3f * DisplayScale.scale()
                    drawCircle(
                        ebx.toFloat(),
                        eboy.toFloat(),
                        14f * DisplayScale.scale(),
                        stroke
                    )
                }
            }
        }
        val startHolder = pointEditor.vertexMover.start
        // The start marker is drawn in red at its stored position, with the pin tip on the point.
        if (startHolder.visible) {
            (startHolder.position as LatLng).let { latLng ->
                GeoUtils.latLngToMercator(latLng).let {
                    toViewPoint(it)
                }
            }.let { point ->
                val px = point.x.toFloat()
                val py = point.y.toFloat() - markerSize
                canvas.drawBitmap(redMarkerBitmap, px - markerSize / 2.0f, py, this.paint)
            }
        }
        val endHolder = pointEditor.vertexMover.end
        // The end marker always sits at the view centre, and its position is overwritten with that
        // centre's LatLng on every frame, so it follows panning and zooming.
        if (endHolder.visible) {
            extents.center().let { p ->
                endHolder.position = GeoUtils.mercatorToLatLng(p)
                toViewPoint(p)
            }.let { point ->
                val px = point.x.toFloat()
                val py = point.y.toFloat() - markerSize
                canvas.drawBitmap(greenMarkerBitmap, px - markerSize / 2.0f, py, this.paint)
            }
        }


    }

    /**
     * Every event goes to both detectors first. While a measure point is selected, a move places
     * it 80 scaled pixels above the finger and lifting the finger clears the selection. A redraw
     * is requested and true is returned for every event, so the view consumes all touches.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        val measureController: MeasureController = mapViewModel.measureController
        if ((measureController.mode.value != MeasureMode.NONE) && measureController.selectedIndex >= 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                measureController.selectedIndex = -1
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val pp1 = Vec2(event.x.toDouble(), (event.y - 80 * DisplayScale.scale()).toDouble())
                val np = toWorldPoint(pp1)
                val gp = GeoUtils.mercatorToLatLng(np)
                measureController.updatePoint(gp)
            }
        }
        redrawPending = true
        return true
    }

    fun setListener(lis: MapCallback) {
        this.listener = lis
    }


    var scaling: Boolean = false

    var cameraIdle: Boolean = false

    companion object {
        const val DEFAULT_STATE: Int = 0
    }
}
