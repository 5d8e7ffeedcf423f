/*
 * Tracks the running minimum and maximum longitude, latitude and elevation over every LatLngHt
 * passed to include.
 */
package app.geo2

import kotlin.math.max
import kotlin.math.min

class ExtentTracker {
    /**
     * Each minimum starts at positive infinity and each maximum at negative infinity, so the first
     * include sets both to that point's values. Before any include, min is greater than max.
     */
    var minLng = Double.POSITIVE_INFINITY
    var maxLng = Double.NEGATIVE_INFINITY

    var minLat = Double.POSITIVE_INFINITY
    var maxLat = Double.NEGATIVE_INFINITY

    var minAlt = Double.POSITIVE_INFINITY
    var maxAlt = Double.NEGATIVE_INFINITY

    fun include(ll : LatLngHt) {
        this.minLng = min(ll.longitude, this.minLng)
        this.minLat = min(ll.latitude, this.minLat)
        this.minAlt = min(ll.elevation, this.minAlt)

        this.maxLng = max(ll.longitude, this.maxLng)
        this.maxLat = max(ll.latitude, this.maxLat)
        this.maxAlt = max(ll.elevation, this.maxAlt)
    }
}
