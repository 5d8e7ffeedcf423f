/*
 * Draws straight two-point polylines on the Google map held by a MapViewModel. It also keeps
 * fields for the current polylines, marker and highlight state, plus a shared 32-pixel cross
 * bitmap.
 */
package map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.map4.MapViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class RouteRenderer(val map: MapViewModel) {

    var polyline: Polyline? = null
    var selectedPolyline: Polyline? = null
    var marker: Marker? = null
    var highlighted = false

    fun addPolyline(
        fromLatLng: LatLng,
        toLatLng: LatLng,
        color: Int,
    ): Polyline? {
        val polylineOptions = PolylineOptions()
            .color(color)
            .width(3f)
            .zIndex(90002f)
            .add(fromLatLng, toLatLng)
        // Returns null and draws nothing when googleMap is null. The high zIndex keeps this
        // 3-pixel line above overlays that have a lower z.
        return map.googleMap?.addPolyline(polylineOptions)
    }

    companion object {
        /**
         * This paint is shared, and it is configured while crossBitmap is built, so afterwards it
         * carries that 6-pixel stroke.
         */
        val strokePaint = Paint()

        // Cyan cross icon
        val crossBitmap = Bitmap.createBitmap(
            (32 * 1.0f).toInt(),
            (32 * 1.0f).toInt(),
            Bitmap.Config.ARGB_8888
        ).let { bitmap ->
            val canvas = Canvas(bitmap)
            val cx = bitmap.width.toFloat() / 2f
            val cy = bitmap.height.toFloat() / 2f
            // Half the arm length. With a 32x32 bitmap the centre is (16,16), so the diagonals run
            // from (4,4) to (28,28) and from (28,4) to (4,28).
            val l = 12f
            strokePaint.apply {
                isAntiAlias = true
                isDither = true
                isFilterBitmap = true
                style = Paint.Style.STROKE
                strokeWidth = 1.5f * 4f
                color = 0xFF00FFFF.toInt()
            }
            canvas.apply {
                drawLine(cx - l, cy - l, cx + l, cy + l, strokePaint)
                drawLine(cx + l, cy - l, cx - l, cy + l, strokePaint)
            }
            bitmap
        }
    }
}
