package app.callbacks

import android.util.Log
import app.feature.LayerTileProvider
import app.map4.MapLayerListener
import app.overlay.GeomOverlay
import app.overlay.OverlayLayer
import com.google.android.gms.maps.model.PolylineOptions
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.drawingview.DrawingView
import tracking.TrackRecorder

/**
 * Performs a background track overlay refresh.
 *
 *   variant 0 — calls clearPolyline on the activity's layer manager.
 *
 *   variant 1 — rebuilds the overlay layer list from the styles of all tables
 *               and calls [GeomOverlay.build].
 *
 *   variant 2 — marks the drawing view as pending a redraw.
 *
 *   variant 3 — reads the last recorded track point from [TrackRecorder] and
 *               creates or extends the track polyline on the map.
 *
 * target holds: [MainActivity] (v0), [GeomOverlay] (v1), [DrawingView] (v2),
 *               [MapLayerListener] (v3).
 */
class TrackRefreshCoroutine(private val target: Any, private val variant: Int) {

    suspend fun run() {
        when (variant) {
            0 -> (target as MainActivity).mapViewModel.layerManager.clearPolyline()
            1 -> {
                val geom = target as GeomOverlay
                // Clearing first keeps repeated runs from duplicating layers; one OverlayLayer is
                // added per style of each table, in table order.
                geom.features.clear()
                geom.tables.forEach { table ->
                    table.styleList.forEach { layer -> geom.features.add(OverlayLayer(geom, layer)) }
                }
                // The build runs only after the feature list is complete.
                geom.build()
            }
            2 -> (target as DrawingView).redrawPending = true
            else -> {
                val listener = target as MapLayerListener
                val pts = TrackRecorder.points
                // With no recorded points there is nothing to draw, so the map is left unchanged.
                val latLng = pts.lastOrNull()?.toLatLng() ?: return
                val renderer = (listener.mapViewModel.layerManager.layers as LayerTileProvider).mapRenderer
                val start = System.nanoTime()
                val polyline = renderer.polyline
                if (polyline == null) {
                    // A new polyline needs at least two points
                    val list = pts.map { it.toLatLng() }
                    if (list.size < 2) return
                    // The high z-index keeps the track above map overlays that have lower z-index
                    // values.
                    val options = PolylineOptions().color(TrackRecorder.getTrackColor()).width(6.0f).zIndex(90000.0f)
                    options.points.addAll(list)
                    // If the map is not ready, polyline stays null and the next run retries
                    // with all recorded points.
                    renderer.polyline = renderer.viewModel.googleMap?.addPolyline(options)
                } else {
                    // An existing polyline grows by one point per run: the newest fix is appended
                    // and the whole list is assigned back.
                    val points = polyline.points ?: return
                    points.add(latLng)
                    renderer.polyline?.points = points
                }
                // Nanoseconds divided by 1E06 give milliseconds, e.g. 2,500,000 ns becomes 2.5 ms.
                val elapsed = (System.nanoTime() - start) / 1E06
                Log.e("TRACK_UPDATE", "${TrackRecorder.points.size} Points ${elapsed}ms")
            }
        }
    }
}
