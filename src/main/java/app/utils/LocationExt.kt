/*
 * Converts an Android Location into the app's GnssFix by copying position, time, speed and
 * accuracy. It then fills the fix type and the remaining GNSS fields from extras when there are
 * any.
 */
package app.utils

import android.location.Location
import android.location.LocationManager
import android.os.Build
import app.gnss.GnssFix
import app.gnss.LocationSource
import app.gnss3.FixType

/**
 * A fix built from an Android location, for the time before any NMEA arrives. The accuracy
 * radius stands for both horizontal errors. Extras in the form GnssFix.toLocation writes (DOPs,
 * differential info) are read back when present.
 */
fun Location.toGnssFix(): GnssFix {
    // Only the network provider is tagged Network; every other provider name, including fused or
    // passive, counts as InternalGnss.
    val fix = GnssFix(if (provider == LocationManager.NETWORK_PROVIDER) LocationSource.Network else LocationSource.InternalGnss)
    fix.provider = provider ?: ""
    fix.timestamp = time
    fix.latitude = latitude
    fix.longitude = longitude
    fix.altitude = altitude
    if (hasAccuracy()) {
        fix.latitudeError = accuracy.toDouble()
        fix.longitudeError = accuracy.toDouble()
    }
    // Vertical accuracy exists only from API 26, so on older devices elevationError keeps whatever
    // GnssFix starts with.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasVerticalAccuracy()) {
        fix.elevationError = verticalAccuracyMeters.toDouble()
    }
    fix.speed = speed.toDouble()
    // -1 marks a missing bearing, since 0 is a valid north bearing.
    fix.bearing = if (hasBearing()) bearing.toDouble() else -1.0
    val ex = extras
    // diffStatus reads as 1 both when extras are null and when the key is absent. A code that no
    // FixType entry matches falls back to Single.
    fix.fixType = FixType.entries.find { it.code == (ex?.getInt("diffStatus", 1) ?: 1) } ?: FixType.Single
    if (ex != null) {
        fix.hdop = ex.getFloat("hdop", 0f).toDouble()
        fix.vdop = ex.getFloat("vdop", 0f).toDouble()
        fix.pdop = ex.getFloat("pdop", 0f).toDouble()
        // Missing values give 0 for the DOPs and MSL height but -1 for diffAge.
        fix.diffAge = ex.getFloat("diffAge", -1f).toDouble()
        fix.diffStationId = ex.getString("diffID") ?: ""
        fix.mslHeight = ex.getFloat("mslHeight", 0f).toDouble()
    }
    return fix
}
