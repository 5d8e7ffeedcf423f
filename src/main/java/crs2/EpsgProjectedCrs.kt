/*
 * Wraps an EPSG projected coordinate system: the projection is built once from the code, points
 * pass between WGS84 and it through ProjectionUtils in both directions, and toJson records type,
 * name and code.
 */
package crs2

import com.google.android.gms.maps.model.LatLng
import crs.Crs
import crs.ProjectionUtils
import app.geo2.Vec2
import mil.nga.proj.ProjectionFactory
import org.json.JSONObject

class EpsgProjectedCrs(name: String, val code: Int, unit: String): Crs(name, "EPSG", unit) {
    /**
     * A code the factory cannot build leaves this null, after which project and unproject return
     * zero points.
     */
    val projection = try { ProjectionFactory.getProjection(code.toLong()) } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    override fun project(x: Double, y: Double): Vec2 {
        if (projection == null) return Vec2(0.0, 0.0)
        val xy = ProjectionUtils.transformPoints(ProjectionUtils.WGS84, projection, doubleArrayOf(y, x));
        return Vec2(xy[0], xy[1])
    }

    override fun toJson(): String {
        return JSONObject().apply {
            put("type", "EPSG")
            put("name", name)
            put("code", code)
        }.toString()
    }

    override fun unproject(pt: Vec2): LatLng {
        if (projection == null) return LatLng(0.0, 0.0)
        val coords = ProjectionUtils.transformPoints(projection, ProjectionUtils.WGS84, doubleArrayOf(pt.x, pt.y))
        // The first output is read as longitude and the second as latitude.
        return LatLng(coords[1], coords[0])
    }

    override val scale: Double
        // Falls back to 1.0 when no unit has this symbol.
        get() = EpsgCrsUnits.units.find { it.symbol == unit }?.toMeters ?: 1.0
}
