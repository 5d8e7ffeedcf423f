/*
 * Draws the stored geometry of one selected feature as transparent PNG tiles for a Google Maps
 * tile overlay. updateQuery reads the feature's layer and points from the open project and
 * projects them to Mercator. It then refills the shared point, polyline and polygon lists and the
 * overall bounds, and clears the overlay's tile cache. getTile and getMapTile both call
 * renderTile, which returns an empty tile when the padded tile misses the feature bounds.
 * Otherwise renderTile traces every shape into one Path, strokes it once and stores the PNG bytes
 * on the MapTile. updateQuery and renderTile are both synchronized on the instance, so a render
 * never reads half-rebuilt lists.
 */
package app.feature

import app.callbacks.requireValue
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.context.ProjectHelper
import app.data.model.Feature
import app.db.GeometryType
import app.db.ProjectDatabase
import app.util.DisplayScale
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.io.appendPolyline
import app.map2.MapPolygon
import app.map2.MapPolyline
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

/**
 * Renders map tiles for the currently selected feature.
 */
class TileRenderer : TileProvider, TileSource {

    /**
     * The feature last passed to updateQuery; null leaves every geometry list empty.
     */
    private var query: Feature? = null

    /**
     * The Mercator extent of the loaded points, which renderTile compares against each tile's
     * padded bounds so it can return early.
     */
    private var bounds = GeoBounds()
    /**
     * Assigned in the init block and used for the single drawPath call, so polygons, lines and
     * point markers share one stroke.
     */
    private val strokePaint: Paint
    private val strokePaint2 by lazy {
        Paint().apply {
            color = Color.argb(255, Color.red(Color.GREEN), Color.green(Color.GREEN) , Color.blue(Color.GREEN))
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = 6f * DisplayScale.scale() * Prefs.getGraphicsQualityScale()
            isDither = true
            isFilterBitmap = true
        }
    }

    /**
     * Vertices in Mercator coordinates: the first point of a Point feature, or every vertex of a
     * Line or Polygon feature, each drawn as a circle marker.
     */
    private val points = mutableListOf<Vec2>()
    private val lines = mutableListOf<MapPolyline>()
    private val polygons = mutableListOf<MapPolygon>()

    /**
     * TileOverlay that Displays on the GoogleMap
     */
    var tileOverlay: TileOverlay? = null

    /**
     * Set query to change - update the map
     */
    @Synchronized
    fun updateQuery(feature: Feature?){
        // The lists are emptied before loading, so a null feature or a missing layer yields blank
        // tiles.
        this.query = feature
        points.clear()
        lines.clear()
        polygons.clear()

        // The cache is cleared before and after the rebuild, so the overlay requests fresh tiles
        // from getTile instead of reusing ones drawn from the old lists.
        tileOverlay?.clearTileCache()

        query?.apply {
            // Uses openProject.value, or requireValue() when that is null, and looks up the
            // feature's layer by layerId to get its geometry type.
            val layer = ProjectHelper.findFeatureLayer(LoadingDialogs.openProject.value?:LoadingDialogs.openProject.requireValue() as ProjectDatabase,this.layerId)
            if(layer!=null){
                val type = layer.geometryType
                val trackPoints = GeoUtils.loadPointsForFeature(LoadingDialogs.openProject.value?:LoadingDialogs.openProject.requireValue() as ProjectDatabase,this.uuid)

                // A feature with no stored points adds nothing to the lists, so every tile it
                // touches is blank.
                if(trackPoints.isNotEmpty()){
                    val geoPoints = ArrayList(trackPoints.map { GeoUtils.latLonToMercator(it.lat,it.lon) })
                    bounds = GeoBounds(geoPoints)
                    // A Point feature keeps only its first point; other types keep every vertex,
                    // so their vertices also get markers.
                    if(type==GeometryType.Point){
                        if(trackPoints.isNotEmpty()){
                            points.add(GeoUtils.latLonToMercator(trackPoints.first().lat,trackPoints.first().lon))
                        }
                    }else{
                        trackPoints.forEach {
                            points.add(GeoUtils.latLonToMercator(it.lat,it.lon))
                        }
                        if(type==GeometryType.Line){
                            // A Line feature becomes one polyline over all its projected points.
                            lines.add(MapPolyline(geoPoints,false))
                        }
                        if(type==GeometryType.Polygon){
                            // A Polygon feature becomes a polygon with a single ring built from
                            // all its points.
                            polygons.add(MapPolygon(listOf(geoPoints)))
                        }
                    }
                }
            }
        }

        tileOverlay?.clearTileCache()
    }

    /**
     * Maximum zoom level supported by this provider.
     */
    override fun getMaxZoomLevel(): Int = 30

    /**
     * Returns a tile for the given coordinates, rendered at the preferred
     * tile size and converted via [MapTile.toTile].
     */
    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // Renders at the preferred tile size and converts the MapTile with toTile.
        return renderTile(x, y, zoom, Prefs.getTileSize()).toTile()
    }

    /**
     * Builds a [MapTile] for the given coordinates at the preferred tile size.
     */
    override fun getMapTile(x: Int, y: Int, zoom: Int): MapTile {
        return renderTile(x, y, zoom, Prefs.getTileSize())
    }

    /**
     * Not opaque, so the base map shows through the transparent pixels around the strokes.
     */
    override fun isOpaque(): Boolean = false

    /**
     * Read from preferences on each call; getTile and getMapTile use the same value, so the
     * reported size matches the rendered bitmap.
     */
    override fun getTileSize() : Int = Prefs.getTileSize()

    // ── Render core ──────────────────────────────────────────────────────────

    /**
     * Builds the actual [MapTile] bitmap for the given coordinates.
     */
    @Synchronized
    fun renderTile(x: Int, y: Int, zoom: Int, tileSize: Int): MapTile {
        // Data starts as null; the early return hands back this empty tile.
        val tile = MapTile(x,y,zoom,null,System.currentTimeMillis(),tileSize)
        val tileBounds = tile.paddedBounds

        if(!tileBounds.overlaps(bounds)){
            return tile
        }

        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD

        // Draw polygons
        polygons.forEach { poly ->
            val optimized = poly.canBeSimplified
            val box = poly.vertexIndex
            if(tile.bounds.overlaps(box)){
                val tolerance = tile.tileSize / tileSize
                poly.rings.forEach { ring ->
                    val simplified = if(optimized){
                        GeoUtils.simplifyPolygon(ring,tolerance)
                    }else{
                        ring
                    }
                    if(simplified.isNotEmpty()){
                        // Each ring is projected into tile pixel space and appended to the shared
                        // path.
                        path.appendPolyline(ArrayList(simplified.map { tile.worldToPixel(it)}))
                    }
                }
                poly.holes.forEach { hole ->
                    val simplified = if(optimized){
                        GeoUtils.simplifyPolygon(hole,tolerance)
                    }else{
                        hole
                    }
                    if(hole.isNotEmpty()){
                        path.appendPolyline(ArrayList(simplified.map { tile.worldToPixel(it)}))
                    }
                }
            }
        }

        // Draw lines
        lines.forEach { line ->
            val clipped = GeoUtils.splitLineByBounds(tile.bounds,line.simplifyForZoom(tile.zoomLevel,tileSize))
            clipped.forEach { clip ->
                val local = clip.map { tile.worldToPixel(it) }
                path.moveTo(local[0].x.toFloat(),local[0].y.toFloat())
                for(i in 1..clip.lastIndex){
                    path.lineTo(local[i].x.toFloat(),local[i].y.toFloat())
                }
            }

            if(clipped.isEmpty()){
            }
        }

        // Draw points
        points.forEach {
            // Markers are tested against the padded bounds, so a circle centered just outside this
            // tile is still drawn where it spills over the edge.
            if(tileBounds.containsPoint(it)){
                val center = tile.worldToPixel(it)
                // Radius is 8 px times the marker scale; with a scale of 1.5 the circle has a 12
                // px radius.
                path.addCircle(center.x.toFloat(),center.y.toFloat(),8f * Prefs.getPointMarkerScale(), Path.Direction.CW)
            }
        }
        // The path is only stroked, so every shape appears as an outline with no fill.
        canvas.drawPath(path, strokePaint)

        // Encode to PNG
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, output)
            tile.data = output.toByteArray()
        }

        return tile
    }

    init {
        val fillPaint = Paint().apply {
            color = Color.argb(80, Color.red(Color.GREEN), Color.green(Color.GREEN), Color.blue(Color.GREEN))
            style = Paint.Style.FILL
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
        }

        // Alpha 80 of 255 makes the stroke about 31% opaque; with display scale 2 and quality
        // scale 1 the width is 6 × 2 × 1 = 12 px.
        strokePaint = Paint().apply {
            color = Color.argb(80, Color.red(Color.GREEN), Color.green(Color.GREEN), Color.blue(Color.GREEN))
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = 6f * DisplayScale.scale() * Prefs.getGraphicsQualityScale()
            isDither = true
            isFilterBitmap = true
        }
    }
}
