package app.map4

import com.google.android.gms.maps.model.LatLng

/**
 * Camera target, zoom and bearing. Equality compares the target's coordinates and the zoom and
 * bearing values directly.
 */
data class MapCameraPosition(val target: LatLng, val zoom: Float, val bearing: Float) {
    override fun equals(other: Any?): Boolean {
        if (other is MapCameraPosition) {
            return target.latitude == other.target.latitude &&
                target.longitude == other.target.longitude &&
                zoom == other.zoom &&
                bearing == other.bearing
        }
        // Anything that is not a MapCameraPosition falls back to reference equality, so it never
        // equals another type.
        return super.equals(other)
    }
}
