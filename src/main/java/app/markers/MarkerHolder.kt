/*
 * Keeps one move-point marker. position is always stored, and a Google Maps Marker exists only
 * after showAt is given a map. The position setter pushes each new value to that marker, which is
 * how setCenter keeps it following the camera. showAt clears any previous marker first, so a
 * holder owns at most one.
 */
package app.markers

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * One marker of the move-point tool: red for the point's old position ([isStart]), green for the
 * new one. [position] is kept for the drawing view, which draws the marker itself; on the Google
 * map [marker] follows it.
 */
class MarkerHolder(private val isStart: Boolean) {
    var visible = false
    var marker: Marker? = null
    var position: LatLng? = null
        set(value) {
            field = value
            // A null position leaves an existing marker where it was.
            if (value != null) marker?.position = value
        }

    /** The camera centre moved: the marker stays at the centre of the map. */
    fun setCenter(center: LatLng) {
        position = center
    }

    fun showAt(map: GoogleMap?, at: LatLng) {
        // Removing the old marker first keeps a repeated showAt from leaving a stale marker
        // behind.
        clearMarker()
        position = at
        visible = true
        // With a null map, marker stays null, but position and visible are still set, so the
        // drawing view can still draw it.
        marker = map?.addMarker(
            MarkerOptions().position(at).zIndex(90004f).icon(
                BitmapDescriptorFactory.defaultMarker(
                    if (isStart) BitmapDescriptorFactory.HUE_RED else BitmapDescriptorFactory.HUE_GREEN
                )
            )
        )
    }

    /**
     * position is left as it was, so only the map marker and the visible flag are cleared.
     */
    fun clearMarker() {
        visible = false
        marker?.isVisible = false
        marker?.remove()
        marker = null
    }
}
