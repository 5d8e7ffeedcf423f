/*
 * Draws photo markers onto map tiles and finds the photos near a given location. loadPhotos places
 * each photo at the first track point found under its uuid, converted to Web Mercator. It then
 * stores the markers' combined extent as the style bounds. Adding, drawing and searching all
 * synchronize on the markers list, because these can run from different callers.
 */
package app.map.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.callbacks.Prefs
import app.context.ProjectHelper
import app.data.model.TrackPoint
import app.db.ProjectDatabase
import app.feature.DrawableOverlay
import app.feature.MapTile
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.map4.EntityType
import app.map4.MapEntityInfoPointer
import com.google.android.gms.maps.model.LatLng
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R

class PhotoLayer : DrawableOverlay {

    private var zIndex = 100000
    private var visible = true
    private val items = ArrayList<MapEntityInfoPointer>()
    /**
     * Holds the bounds of all markers, which loadPhotos rebuilds and getStyle returns.
     */
    private var style = GeoBounds()
    override fun getName() = "[PHOTOS]"
    override fun getZIndex() = zIndex
    override fun setZIndex(zIndex: Int) { this.zIndex = zIndex }
    override fun setVisible(visible: Boolean) { this.visible = visible }
    override fun getItems() = items
    override fun getStyle() = style
    val markers = ArrayList<PhotoMarker>()
    val paint = Paint()
    /**
     * The icon is decoded once per layer and reused for every marker and every search result.
     */
    val icon = ContextCompat.getDrawable(App.appContext, R.drawable.map_photo)!!.toBitmap()

    fun loadPhotos(db: ProjectDatabase?, pointsByLayer: HashMap<String, ArrayList<TrackPoint>>?) {
        Log.e("MAP", "Loading Photos")
        // Old markers are cleared before the null check, so a null db leaves the layer empty.
        synchronized(markers) { markers.clear() }
        if (db == null) return
        val photos = ProjectHelper.getPhotos(LoadingDialogs.openProject.requireValue())
        // Uses the preloaded point groups when they are given; otherwise the points are grouped
        // from the open project.
        val lookup = pointsByLayer ?: GeoUtils.groupPointsByLayer(LoadingDialogs.openProject.requireValue())
        for (p in photos) {
            val coords = lookup[p.uuid]
            // A photo with no points is skipped and gets no marker.
            val c = (coords?.firstOrNull() ?: continue).toLatLng()
            val pos = GeoUtils.latLngToMercator(c)
            val m = PhotoMarker(p.uuid, p.id, pos)
            synchronized(markers) { markers.add(m) }
        }
        style = GeoBounds(ArrayList(markers.map { it.pos }))
        Log.e("MAP", "Loading Photos Complete")
    }

    fun drawPhoto(marker: PhotoMarker, canvas: Canvas, tile: MapTile) {
        if (tile.paddedBounds.containsPoint(marker.pos)) {
            val pos = tile.worldToPixel(marker.pos)
            // For example, with both scales at 1, scl is 1 × 1.5 / 4 = 0.375 and w is 0.375 × 40 =
            // 15 px. The height then keeps the icon's aspect ratio.
            val scl = (Prefs.getPointMarkerScale() * 1.5f / 4f)
            val w = (Prefs.getGraphicsQualityScale() * scl * 40f).toInt()
            val h = (w.toFloat() * icon.height / icon.width).toInt()
            // The icon is centred on the marker position.
            val left = (pos.x - w * 0.5).toInt()
            val top = (pos.y - h * 0.5).toInt()
            val src = Rect(0, 0, icon.width, icon.height)
            val dst = Rect(left, top, left + w, top + h)
            canvas.drawBitmap(icon, src, dst, MapTile.paint)
        }
    }

    override fun draw(canvas: Canvas, tile: MapTile) {
        // Skips drawing when the layer is hidden or no marker falls inside the tile's padded
        // bounds. drawPhoto repeats that test for each marker.
        if (!visible || !synchronized(markers) { markers.any { tile.paddedBounds.containsPoint(it.pos) } }) return
        synchronized(markers) {
            for (m in markers) {
                drawPhoto(m, canvas, tile)
            }
        }
    }

    override fun findNearby(location: LatLng, maxDistance: Double): ArrayList<MapEntityInfoPointer> {
        val pos = GeoUtils.latLngToMercator(location)
        val result = ArrayList<MapEntityInfoPointer>()
        synchronized(markers) {
            for (m in markers) {
                // Distance is measured in Mercator units. Only markers strictly closer than
                // maxDistance are returned, in marker order.
                val dist = (pos - m.pos).length()
                if (dist < maxDistance) {
                    result.add(
                        MapEntityInfoPointer(
                            "Photo ${m.ptNum}",
                            EntityType.Photo,
                            m.uuid,
                            "",
                            0,
                            "",
                            "",
                            icon,
                            dist,
                            GeoUtils.mercatorToLatLng(m.pos),
                            boundingBox = GeoBounds(m.pos))
                    )
                }
            }
        }
        return result
    }
}
