/*
 * Lets the user place points on a Google map and measures either the path length or the enclosed
 * area and perimeter, depending on the current mode. Each added point goes into points, gets a
 * draggable marker, redraws the polyline or polygon and posts a new result text. Dragging a marker
 * or moving the selected point writes back into points by index and repeats the redraw and result
 * steps. Changing the mode clears all points and map objects.
 */
package app.measure

import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.MutableLiveData
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import np.com.softwel.swmaps.App
import app.util.DisplayScale
import app.map4.MapViewModel
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import geodesy.GeodesicUtils
import np.com.softwel.swmaps.R

class MeasureController(val map: MapViewModel) {

    var lengthLine: Polyline? = null
    var areaPolygon: Polygon? = null

    /**
     * Marker i stands for points[i]; onMarkerDragEnd and updatePoint address both lists by the
     * same index, so they must stay in step.
     */
    val points = ArrayList<LatLng>()
    val markers = ArrayList<Marker>()

    val mode = MutableLiveData(MeasureMode.NONE)
    val resultText = MutableLiveData("")

    /**
     * Index of the point moved by updatePoint; -1 or any value outside points makes updatePoint do
     * nothing.
     */
    var selectedIndex = -1

    fun addPoint(pt: LatLng): Boolean {
        // Returns false and stores nothing while the mode is NONE.
        if (mode.value == MeasureMode.NONE) return false

        points.add(pt)

        map.googleMap?.run {
            // Hue 300 is the magenta marker hue, matching the line and polygon colour.
            val marker = addMarker(
                MarkerOptions()
                    .position(pt)
                    .icon(BitmapDescriptorFactory.defaultMarker(300.toFloat()))
                    .zIndex(90002f)
                    .draggable(true)
            ) ?: return false
            // The tag carries the point index, read back after a drag
            marker.tag = "MEASURE||${markers.size}"
            // Adding after tagging makes the tag index equal this marker's position, e.g. the
            // third marker gets "MEASURE||2".
            markers.add(marker)
            when (mode.value) {
                MeasureMode.LENGTH -> {
                    updatePolyline()
                }
                MeasureMode.AREA -> {
                    updatePolygon()
                }
                else -> {}
            }
        }
        // In drawing mode the separate drawing view is flagged to repaint on its next pass.
        if (map.drawingMode.value == true) {
            map.getDrawingView()?.redrawPending = true
        }
        updateResult()
        return true
    }

    fun clear() {
        // Setting the shapes to null makes the next updatePolyline or updatePolygon create fresh
        // ones instead of editing removed ones.
        lengthLine?.remove(); lengthLine = null
        areaPolygon?.remove(); areaPolygon = null
        markers.forEach { it.remove() }
        markers.clear()
        points.clear()
        if (map.drawingMode.value == true) {
            map.getDrawingView()?.redrawPending = true
        }
    }

    fun updatePoint(loc: LatLng) {
        if (selectedIndex < 0 || selectedIndex >= points.size) return
        points[selectedIndex] = loc
        // The drawing view has no Google markers, only points.
        markers.getOrNull(selectedIndex)?.position = loc
        when (mode.value) {
            MeasureMode.LENGTH -> updatePolyline()
            MeasureMode.AREA -> updatePolygon()
            else -> {}
        }
        updateResult()
    }

    fun onMarkerDragEnd(marker: Marker) {
        // The index comes from the marker tag: "MEASURE||3" splits into "MEASURE" and "3", so
        // points[3] takes the dropped position.
        val idx = marker.tag.toString().split("||")[1].toInt()
        points[idx] = marker.position
        map.googleMap?.run {
            when (mode.value) {
                MeasureMode.LENGTH -> updatePolyline()
                MeasureMode.AREA -> updatePolygon()
                else -> {}
            }
        }
        updateResult()
    }

    fun setMode(mode: MeasureMode) {
        // postValue updates mode later on the main thread while clear runs at once, so mode.value
        // may still hold the old mode right after this call.
        this.mode.postValue(mode)
        clear()
    }

    fun updatePolyline() {
        // temppoints is the same list as points, not a copy; the first call builds the line from
        // all points and later calls replace its point list.
        val temppoints = points
        if (temppoints.isEmpty()) {
            lengthLine?.remove()
            lengthLine = null
            return
        }
        if (lengthLine == null) {
            lengthLine = map.googleMap?.addPolyline(
                PolylineOptions().color(Color.MAGENTA).width(6f)
                    .zIndex(90002f)
                    .addAll(temppoints)
            )
            return
        }
        lengthLine?.points = temppoints
    }

    fun updatePolygon() {
        val temppoints = points
        if (temppoints.isEmpty()) {
            areaPolygon?.remove(); areaPolygon = null;
            return
        }
        if (areaPolygon == null) {
            // The fill uses the stroke colour with alpha 80 of 255, so the map stays visible under
            // the area.
            areaPolygon = map.googleMap?.addPolygon(
                PolygonOptions().strokeColor(Color.MAGENTA)
                    .fillColor(Color.argb(80, Color.red(Color.MAGENTA), Color.green(Color.MAGENTA), Color.blue(Color.MAGENTA)))
                    .strokeWidth(4f).zIndex(90002f)
                    .addAll(temppoints)
            )
            return
        }
        areaPolygon?.points = temppoints
    }

    fun updateResult() {
        when (mode.value) {
            MeasureMode.LENGTH -> {
                val meters = GeodesicUtils.pathLength(points)
                resultText.postValue("Length: ${UnitFormatter.formatDistanceUnit(meters)}")
            }
            MeasureMode.AREA -> {
                // With fewer than two points, zero area and perimeter are shown without calling
                // the geodesic code.
                if (points.size < 2) {
                    resultText.postValue("Area: ${UnitFormatter.formatArea(0.0)}" +
                            "\nPerimeter: ${UnitFormatter.formatDistanceUnit(0.0)}")
                    return
                }
                // Close the ring by repeating the first point
                val closed = points.toMutableList()
                // For points A, B, C the ring passed on is A, B, C, A.
                closed.add(closed.first())
                val info = GeodesicUtils.computeAreaInfo(closed)
                resultText.postValue("Area: ${UnitFormatter.formatArea(info.area)}" +
                        "\nPerimeter: ${UnitFormatter.formatDistanceUnit(info.perimeter)}")
            }
            else -> {}
        }
    }

    companion object {
        /**
         * 64 pixels scaled by the display scale factor, e.g. 128 pixels at scale 2.
         */
        val markerSize = (64 * DisplayScale.scale()).toInt()
        /**
         * Shared by all instances and built once when the companion object is first used; the !!
         * throws if the drawable cannot be loaded.
         */
        val markerBitmap = let {
            AppCompatResources.getDrawable(App.appContext, R.drawable.location_marker_magenta_24dp)!!
                .toBitmap(markerSize, markerSize)
        }
        val strokePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            style = Paint.Style.STROKE
            // Stroke is 3 pixels times the graphics quality scale, read once when the companion
            // object is initialized.
            strokeWidth = Prefs.getGraphicsQualityScale() * 3.0f
            color = Color.MAGENTA
            strokeCap = Paint.Cap.ROUND
        }
    }

}
