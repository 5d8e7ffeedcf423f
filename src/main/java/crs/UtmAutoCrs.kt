package crs

import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.db.ProjectDatabase
import app.gnss.AppUtils
import app.gnss.LocationManager2
import app.geo.GeoUtils
import app.geo2.Vec2
import com.google.android.gms.maps.model.LatLng

/**
 * UTM (Auto) — picks the UTM zone from the longitude.
 */
class UtmAutoCrs : Crs(name = "UTM (Auto)", crsType = "UTM", unit = "m") {

    override val scale: Double get() = 1.0

    override fun project(lat: Double, lng: Double): Vec2 {
        // The zone follows the input longitude, so points on either side of a zone boundary
        // project into different zones.
        val zone = AppUtils.zoneFromLongitude(lng)
        return AppUtils.utmForZone(zone).project(lat, lng)
    }

    /**
     * Uses the zone and hemisphere of the device's last known location, or else those of the
     * mean position of the project's points.
     */
    override fun unproject(pt: Vec2): LatLng {
        // Try to use current location's zone
        val currentLocation = LocationManager2.getLastLocation()
        // A planar point carries no zone, so one must be picked here, and the device location
        // takes precedence over the project's points.
        if (currentLocation != null) {
            val zone = AppUtils.zoneFromLongitude(currentLocation.longitude)
            return AppUtils.utmForZone(zone).unproject(pt, currentLocation.latitude < 0)
        }
        // Fall back to the mean longitude of the project's points
        val projectLiveData = LoadingDialogs.openProject
        val project = (projectLiveData.value ?: projectLiveData.requireValue()) as ProjectDatabase
        val pts = GeoUtils.readValidPoints(
            project.rawQuery("SELECT rowid,* FROM points")
        )
        // With no valid points, average() returns NaN, and that NaN is passed on as the longitude.
        val avgLon = pts.map { it.lon }.average()
        val zone = AppUtils.zoneFromLongitude(avgLon)
        return AppUtils.utmForZone(zone).unproject(pt, pts.map { it.lat }.average() < 0)
    }

    override fun toJson(): String = "" // UTM has no extra params
}
