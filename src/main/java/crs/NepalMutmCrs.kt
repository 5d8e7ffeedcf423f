/*
 * Converts WGS84 latitude/longitude to Nepal MUTM metres and back, by way of the Everest
 * ellipsoid. project and unproject follow the same chain as the custom Transverse Mercator system:
 * WGS84 geodetic, then ECEF, then the Helmert step, then Everest geodetic, then the projection.
 * Here the projection constants are fixed: scale 0.9999, false easting 500000, no false northing,
 * and the central meridian taken from zone. Within this class, transformName is used only by
 * toJson.
 */
package crs

import app.callbacks.UnitFormatter
import app.gnss.GeodeticConverter
import app.geo2.LatLngAlt
import app.geo2.Vec2
import com.google.android.gms.maps.model.LatLng

/**
 * Nepal MUTM — Modified Universal Transverse Mercator for Nepal on the
 * Everest ellipsoid; the zone is the central meridian in degrees.
 *
 * Carries a named Helmert transform to and from WGS84.
 */
class NepalMutmCrs(
    name: String,
    val zone: Int,
    val transformName: String,
    val tx: Double, val ty: Double, val tz: Double,
    val rx: Double, val ry: Double, val rz: Double,
    val scalePpm: Double,
) : Crs(name = name, crsType = "NEPAL_MUTM", unit = "m") {

    val wgs84 = GeodeticConverter().apply { semiMajorAxis = 6378137.0; semiMinorAxis = 6356752.314245179 }
    val everest = GeodeticConverter().apply { semiMajorAxis = 6377276.345; semiMinorAxis = 6356075.413140239 }
    /**
     * zone becomes the central meridian in degrees. For example, zone 87 gives 87.0, and a point
     * on longitude 87 projects to an easting of exactly 500000, because every easting term carries
     * the longitude difference.
     */
    val projection = TransverseMercator(everest, zone.toDouble(), 0.9999, 0.0, 500000.0)
    val transform: HelmertTransform get() = HelmertTransform(tx, ty, tz, rx, ry, rz, scalePpm)

    override val scale: Double get() = 1.0

    override fun project(lat: Double, lng: Double): Vec2 {
        val wgsEcef = wgs84.geodeticToEcef(lat, lng, 0.0)
        val nepalEcef = transform.invert(wgsEcef)
        val nepalGeo = everest.ecefToGeodetic(nepalEcef)
        // No false northing is added, and the northing period is zero, so negative northings stay
        // negative.
        return projection.projectLatLng(nepalGeo.toLatLng())
    }

    /**
     * The second pass, at minus the first WGS84 height, pulls the result toward the WGS84 surface,
     * as in the custom system.
     */
    override fun unproject(pt: Vec2): LatLng {
        val nepalGeo = projection.unproject(pt)
        val nepalEcef = everest.llaToEcef(LatLngAlt(nepalGeo, 0.0))
        val wgsEcef = transform.apply(nepalEcef)
        val dummy = wgs84.ecefToGeodetic(wgsEcef)
        val nepalEcef2 = everest.llaToEcef(LatLngAlt(nepalGeo, -dummy.alt))
        return wgs84.ecefToGeodetic(transform.apply(nepalEcef2)).toLatLng()
    }

    override fun toJson(): String {
        val obj = org.json.JSONObject()
        obj.put("type", "NEPAL_MUTM")
        obj.put("name", name)
        obj.put("zone", zone)
        obj.put("transformName", transformName)
        obj.put("tx", UnitFormatter.sixDecimalFormat.format(tx))
        obj.put("ty", UnitFormatter.sixDecimalFormat.format(ty))
        obj.put("tz", UnitFormatter.sixDecimalFormat.format(tz))
        obj.put("rx", UnitFormatter.sixDecimalFormat.format(rx))
        obj.put("ry", UnitFormatter.sixDecimalFormat.format(ry))
        obj.put("rz", UnitFormatter.sixDecimalFormat.format(rz))
        obj.put("scalePpm", UnitFormatter.sixDecimalFormat.format(scalePpm))
        return obj.toString()
    }
}
