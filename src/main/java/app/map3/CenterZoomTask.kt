/*
 * Runnable that moves a DrawingView to a geographic center at a zoom level. It clamps the zoom to
 * 1–32. If the view is already at the requested zoom, it only pans. Otherwise it builds Web
 * Mercator bounds around the center and posts them to the view.
 */
package app.map3

import androidx.constraintlayout.motion.widget.DispatchRunnable
import app.geo.GeoUtils
import app.geo2.GeoBounds
import com.google.android.gms.maps.model.LatLng
import np.com.softwel.swmaps.drawingview.DrawingView
import kotlin.math.pow

class CenterZoomTask(val center: LatLng,
                     val zoom: Float,
                     val view: DrawingView) : Runnable {

    override fun run() {
        var zoomLevel = zoom.toDouble()
        val centerPoint = GeoUtils.latLngToMercator(center)

        if (zoomLevel > 32.0) {
            zoomLevel = 32.0
        }

        if (zoomLevel < 1.0) {
            zoomLevel = 1.0
        }

        // Compares the unclamped float with the view's level, so a request of 40 at level 32 still
        // takes the bounds path below.
        if (zoom == view.getMapZoomLevelF()) {
            // Already at the requested zoom, only pan to the location
            view.post(DispatchRunnable(22, view, center))
            return
        }

        // Half the Web Mercator world width in meters
        val world = 2.003750834278924E7
        // Span equals the view size in 256-pixel tiles times world / 2^zoom; for example width
        // 1024 at zoom 2 gives 4 × 2.0037e7 / 4 ≈ 2.0037e7 meters.
        val x = view.width / 256.0 * (world / 2.toDouble().pow(zoomLevel))
        val y = view.height / 256.0 * (world / 2.toDouble().pow(zoomLevel))

        // The box is centered on the mercator point, extending half the span on each side.
        val bounds = GeoBounds(
                centerPoint.x - x / 2, centerPoint.y - y / 2,
                centerPoint.x + x / 2, centerPoint.y + y / 2
            )

        view.post(DispatchRunnable(21, view, bounds))
    }

}
