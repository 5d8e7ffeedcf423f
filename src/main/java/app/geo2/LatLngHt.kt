/*
 * LatLngHt holds latitude, longitude and elevation. The secondary constructor takes the position
 * from a LatLng, and toLatLng drops the elevation.
 */
package app.geo2

import com.google.android.gms.maps.model.LatLng

data class LatLngHt (val latitude: Double, val longitude : Double, val elevation : Double, val m : Double = 0.0) {
    constructor(ll : LatLng, elevation : Double) : this(ll.latitude, ll.longitude, elevation)

    fun toLatLng() : LatLng {
        return LatLng(this.latitude, this.longitude)
    }
}
