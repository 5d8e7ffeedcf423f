/*
 * Converts positions to and from the Maps LatLng, which has no altitude, so the altitude is
 * carried separately.
 */
package app.geo2

import com.google.android.gms.maps.model.LatLng

/**
 * A geographic position: latitude and longitude in degrees, altitude in metres.
 */
data class LatLngAlt(val lat: Double = 0.0, val lng: Double = 0.0, val alt: Double = 0.0) {
    constructor(ll: LatLng, alt: Double) : this(ll.latitude, ll.longitude, alt)

    fun toLatLng(): LatLng = LatLng(lat, lng)
}
