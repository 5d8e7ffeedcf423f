/*
 * Declares what each coordinate system must supply: name, type, unit, scale, projection from
 * lat/lng to plane and back, and JSON.
 */
package crs

import app.geo2.Vec2
import com.google.android.gms.maps.model.LatLng

/**
 * Abstract base for coordinate reference systems.
 */
abstract class Crs(
    val name: String,
    val crsType: String,
    val unit: String,
) {
    abstract val scale: Double

    abstract fun project(lat: Double, lng: Double): Vec2

    abstract fun unproject(pt: Vec2): LatLng

    abstract fun toJson(): String
}
