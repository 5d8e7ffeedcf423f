/*
 * Converts WGS84 latitude/longitude to planar metres on a user-defined ellipsoid and back. project
 * takes a point at zero height from WGS84 geodetic to ECEF, moves it into the regional frame with
 * the inverse Helmert step, turns it into regional geodetic coordinates and projects it with a
 * TransverseMercator that holds only the false easting. unproject runs the same chain backwards.
 * toJson writes every constructor parameter under its own key.
 */
package crs

import app.callbacks.UnitFormatter
import app.gnss.GeodeticConverter
import app.geo2.LatLngAlt
import app.geo2.Vec2
import com.google.android.gms.maps.model.LatLng
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory

/**
 * Custom Transverse Mercator on a user-defined ellipsoid, with a
 * 7-parameter Helmert datum transformation to and from WGS84.
 */
class CustomTmCrs(
    name: String,
    val centralMeridian: Double,
    val falseEasting: Double,
    val falseNorthing: Double,
    val scaleFactor: Double,
    val ellipsoidA: Double,
    val ellipsoidF: Double,
    val tx: Double, val ty: Double, val tz: Double,
    val rx: Double, val ry: Double, val rz: Double,
    val scalePpm: Double,
) : Crs(name = name, crsType = "CUSTOM_TM", unit = "m") {

    val wgs84 = GeodeticConverter().apply { semiMajorAxis = 6378137.0; semiMinorAxis = 6356752.314245179 }
    /**
     * The semi-minor axis is a − a/ellipsoidF, so ellipsoidF is read as the inverse flattening;
     * for example, a = 6000000 and ellipsoidF = 300 give 5980000.
     */
    val ellipsoid = GeodeticConverter().apply { semiMajorAxis = ellipsoidA; semiMinorAxis = ellipsoidA - ellipsoidA / ellipsoidF }
    /**
     * Without a northing period; project adds falseNorthing to every northing and unproject takes
     * it off again.
     */
    val projection = TransverseMercator(ellipsoid, centralMeridian, scaleFactor, 0.0, falseEasting)
    /**
     * This is a getter, so each read builds a fresh HelmertTransform from the current parameters;
     * unproject reads it twice.
     */
    val transform: HelmertTransform get() = HelmertTransform(tx, ty, tz, rx, ry, rz, scalePpm)

    override val scale: Double get() = 1.0

    override fun project(lat: Double, lng: Double): Vec2 {
        val wgsEcef = wgs84.geodeticToEcef(lat, lng, 0.0)
        val regionalEcef = transform.invert(wgsEcef)
        val regionalGeo = ellipsoid.ecefToGeodetic(regionalEcef)
        return projection.projectLatLng(regionalGeo.toLatLng()).let { Vec2(it.x, it.y + falseNorthing) }
    }

    /**
     * The first pass, at regional height zero, lands at some nonzero WGS84 height because the
     * datum shift moves points off the surface. Rebuilding the regional point at minus that height
     * and transforming again offsets it, so the returned lat/lng is for a point close to the WGS84
     * surface.
     */
    override fun unproject(pt: Vec2): LatLng {
        val regionalGeo = projection.unproject(Vec2(pt.x, pt.y - falseNorthing))
        val regionalEcef = ellipsoid.llaToEcef(LatLngAlt(regionalGeo, 0.0))
        val wgsEcef = transform.apply(regionalEcef)
        val dummyAnswer = wgs84.ecefToGeodetic(wgsEcef)
        val regionalEcef2 = ellipsoid.llaToEcef(LatLngAlt(regionalGeo, -dummyAnswer.alt))
        return wgs84.ecefToGeodetic(transform.apply(regionalEcef2)).toLatLng()
    }

    /**
     * Numbers go through UnitFormatter formats rather than being put as Doubles: three decimals
     * for the meridian and false offsets, six for the scale factor and Helmert terms, and eight
     * for the ellipsoid.
     */
    override fun toJson(): String {
        val obj = org.json.JSONObject()
        obj.put("type", "CUSTOM_TM")
        obj.put("name", name)
        obj.put("centralMeridian", UnitFormatter.threeDecimalFormat.format(centralMeridian))
        obj.put("falseEasting", UnitFormatter.threeDecimalFormat.format(falseEasting))
        obj.put("falseNorthing", UnitFormatter.threeDecimalFormat.format(falseNorthing))
        obj.put("scaleFactor", UnitFormatter.sixDecimalFormat.format(scaleFactor))
        obj.put("ellipsoidA", UnitFormatter.eightDecimalFormat.format(ellipsoidA))
        obj.put("ellipsoidF", UnitFormatter.eightDecimalFormat.format(ellipsoidF))
        obj.put("tx", UnitFormatter.sixDecimalFormat.format(tx))
        obj.put("ty", UnitFormatter.sixDecimalFormat.format(ty))
        obj.put("tz", UnitFormatter.sixDecimalFormat.format(tz))
        obj.put("rx", UnitFormatter.sixDecimalFormat.format(rx))
        obj.put("ry", UnitFormatter.sixDecimalFormat.format(ry))
        obj.put("rz", UnitFormatter.sixDecimalFormat.format(rz))
        obj.put("scalePpm", UnitFormatter.sixDecimalFormat.format(scalePpm))
        return obj.toString()
    }

    companion object {
        // WGS84 geographic projection
        private val wgs84Projection: Projection = ProjectionFactory.getProjection("EPSG", 4326L)
    }
}
