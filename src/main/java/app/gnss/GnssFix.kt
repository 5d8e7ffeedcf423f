/*
 * Holds one mutable position solution (coordinates, heights, error figures, DOP values,
 * differential data and a satellite map) and turns it into an Android Location with extras, a JSON
 * summary string or an independent copy. The accuracy, geoid and satellite-count properties are
 * computed on every read from the current field values, so toLocation and toJson reflect whatever
 * is set when they are called. geoidHeight and geoidDifference also read the "pref_use_gnss_geoid"
 * preference on each access. copy rebuilds the satellite map, each satellite, its signal map, the
 * error estimate and the correction object, so later edits to those in the copy do not touch the
 * original's objects.
 */
package app.gnss

import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.gnss3.FixType
import app.gnss3.GnssSatellite
import app.gnss3.SnrValue
import app.tilt.CorrectionInfo
import app.tilt.TiltStatus
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

class GnssFix(var source: LocationSource) {
    var timestamp:Long = 0L//in ms since epoch start
    var provider = ""
    var latitude = 0.0//in degrees
    var longitude = 0.0//in degrees
    var altitude = 0.0//in meters
    var mslHeight = 0.0//in meters
    var undulation = 0.0//in meters
    var antennaHeight = 0.0//in meters
    var latitudeError = 0.0//in meters
    var longitudeError = 0.0//in meters
    var elevationError = 0.0//in meters
    /**
     * -1.0 marks an unknown age; toJson leaves out AgeOfDifferential only for exactly -1.0.
     */
    var diffAge = -1.0
    var diffStationId = ""//diff. station id as a String
    var baselineLength = 0.0//in meters
    var fixType:FixType = FixType.Invalid
    var sequence: Int = 0
    /**
     * Concurrent map because it is read here (toLocation, copy, satellitesInUse) while other code
     * may change it; keys are left as Any and copy reuses them unchanged.
     */
    var satellites: ConcurrentHashMap<Any, GnssSatellite> = ConcurrentHashMap()
    var speed = 0.0//in m/s
    var bearing = 0.0//in degrees east of True North
    var pdop = 0.0
    var hdop = 0.0
    var vdop = 0.0
    /**
     * Defaults to 0.0, which toJson still writes because it only skips negative values.
     */
    var compassBearing = 0.0
    var errorEstimate: TiltStatus? = null
    var correction: CorrectionInfo? = null
    /**
     * Always written to JSON, so a fix that was never averaged reports 1.
     */
    var averagingCount: Int = 1

    /**
     * Builds a new Location on every call; elapsedRealtimeNanos is taken from the current clock
     * rather than from timestamp, while time carries the fix's own epoch milliseconds.
     */
    fun toLocation(): Location {


        val location = Location(provider)
        location.latitude = latitude
        location.longitude = longitude
        // Horizontal accuracy is the larger of the two axis errors, e.g. latitudeError 0.012 and
        // longitudeError 0.018 give 0.018 m.
        location.accuracy = horizontalAccuracy.toFloat()
        // Accuracy is 0 when no errors were reported, or -1 when the fix is Invalid. Either way a
        // fix-type default is used: RtkFix 0.02 m, RtkFloat 0.8 m, DGPS 3 m, others 10 m.
        if (location.accuracy <= 0.0f) {
            location.accuracy = when (fixType) {
                FixType.RtkFix -> 0.02f
                FixType.RtkFloat -> 0.8f
                FixType.DGPS -> 3.0f
                else -> 10.0f
            }
        }
        // verticalAccuracyMeters exists only from API 26, so older devices get vertical accuracy
        // only through the "vrms" extra.
        if (Build.VERSION.SDK_INT >= 26) {
            location.verticalAccuracyMeters = verticalAccuracy.toFloat()
            if (location.verticalAccuracyMeters <= 0.0f) {
                location.verticalAccuracyMeters = when (fixType) {
                    FixType.RtkFix -> 0.02f
                    FixType.RtkFloat -> 0.8f
                    FixType.DGPS -> 3.0f
                    else -> 10.0f
                }
            }
        }
        location.altitude = altitude
        location.time = timestamp
        location.speed = speed.toFloat()
        location.bearing = bearing.toFloat()
        val extras = Bundle()
        extras.putFloat("hdop", hdop.toFloat())
        extras.putFloat("vdop", vdop.toFloat())
        extras.putFloat("pdop", pdop.toFloat())
        extras.putString("diffID", diffStationId)
        extras.putFloat("diffAge", diffAge.toFloat())
        extras.putInt("diffStatus", fixType.code)
        // Written from the computed properties, so an Invalid fix reports -1 here even though the
        // Location's own accuracy got the fallback value.
        extras.putFloat("vrms", verticalAccuracy.toFloat())
        extras.putFloat("hrms", horizontalAccuracy.toFloat())
        extras.putFloat("antHeight", antennaHeight.toFloat())
        if (undulation != 0.0) {
            extras.putFloat("mslHeight", undulation.toFloat())
            extras.putFloat("undulation", (altitude - undulation).toFloat())
        } else {
            extras.putFloat("mslHeight", mslHeight.toFloat())
            extras.putFloat("undulation", undulation.toFloat())
        }
        extras.putString("receiverModel", "GNSS Master")
        extras.putString("mockProvider", "GNSS Master")
        // Taking one list snapshot keeps every per-satellite array in the same order and of the
        // same length even if the concurrent map changes during the loop.
        val sats = satellites.values.toList()
        extras.putIntArray("satellitesId", sats.map { it.rawPrn }.toIntArray())
        extras.putIntArray("satellitesAzm", sats.map { it.azimuth.roundToInt() }.toIntArray())
        extras.putIntArray("satellitesElv", sats.map { it.elevation.roundToInt() }.toIntArray())
        extras.putIntArray("satellitesSnr", sats.map { it.peakSnr().roundToInt() }.toIntArray())
        // Filled from the faded flag, the same flag that satellitesInUse counts.
        extras.putBooleanArray("satellitesUse", sats.map { it.faded }.toBooleanArray())
        extras.putIntArray(
            "satellitesType",
            sats.map { it.constellationRank }.toIntArray()
        )
        // Both counts are the size of the snapshot, so they are always equal.
        extras.putInt("totalSatInView", sats.size)
        extras.putInt("satellitesView", sats.size)
        location.extras = extras
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        return location
    }


    /**
     * New satellite, signal, TiltStatus and CorrectionInfo objects are created rather than shared;
     * source and the map keys are carried over as they are.
     */
    fun copy(): GnssFix {
        val newFix = GnssFix(source)
        newFix.timestamp = timestamp
        newFix.provider = provider
        newFix.latitude = latitude
        newFix.longitude = longitude
        newFix.altitude = altitude
        newFix.mslHeight = mslHeight
        newFix.undulation = undulation
        newFix.antennaHeight = antennaHeight
        newFix.latitudeError = latitudeError
        newFix.longitudeError = longitudeError
        newFix.elevationError = elevationError
        newFix.diffAge = diffAge
        newFix.diffStationId = diffStationId
        newFix.baselineLength = baselineLength
        newFix.fixType = fixType
        newFix.sequence = sequence
        newFix.satellites = ConcurrentHashMap()
        // Each satellite is constructed from its main fields and then has its remaining state
        // assigned; its signals go into a fresh map of new SnrValue objects with the same snr and
        // timestamp.
        satellites.forEach { (n, s) ->
            newFix.satellites[n] =
                GnssSatellite(s.talkerPrefix, s.prn, s.azimuth, s.elevation).apply {
                    talkerPrefix = s.talkerPrefix
                    constellation = s.constellation
                    prn = s.prn
                    azimuth = s.azimuth
                    elevation = s.elevation
                    timeoutMillis = s.timeoutMillis
                    faded = s.faded
                    firstSeenTime = s.firstSeenTime
                    lastSeenTime = s.lastSeenTime
                    timeoutMillis = s.timeoutMillis
                    rawPrn = s.rawPrn
                    signals = ConcurrentHashMap()
                    s.signals.forEach { i, signal ->
                        signals[i] = SnrValue(signal.snr, signal.timestamp)
                    }
                }
        }
        newFix.speed = speed
        newFix.bearing = bearing
        newFix.pdop = pdop
        newFix.hdop = hdop
        newFix.vdop = vdop
        newFix.compassBearing = compassBearing
        newFix.averagingCount = averagingCount
        // let makes a new TiltStatus only when the original is non-null; otherwise the copy gets
        // null and apply is skipped, so the !! reads inside run only after that check.
        newFix.errorEstimate =
            errorEstimate?.let { TiltStatus() }?.apply {
                timestamp = errorEstimate!!.timestamp
                label = errorEstimate!!.label
                percent = errorEstimate!!.percent
                count = errorEstimate!!.count
            }
        newFix.correction =
            correction?.let { CorrectionInfo() }?.apply {
                value1 = correction!!.value1
                value2 = correction!!.value2
                value3 = correction!!.value3
                value4 = correction!!.value4
                value5 = correction!!.value5
                value6 = correction!!.value6
                value7 = correction!!.value7
                value8 = correction!!.value8
                value9 = correction!!.value9
                value10 = correction!!.value10
            }

        return newFix
    }

    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Undulation wins when non-zero; otherwise mslHeight is used only when the preference is on,
     * else 0.0. Example: undulation 0, preference on, mslHeight 45.2 gives 45.2.
     */
    val geoidHeight: Double
        get() =
            if (undulation == 0.0) {
                if (Prefs.prefs.getBoolean("pref_use_gnss_geoid", false)) {
                    mslHeight
                } else {
                    0.0
                }
            } else {
                undulation
            }

    /**
     * Distances and DOPs are written as three-decimal formatted strings, while counts and diffAge
     * are raw numbers; DOPs and AveragingCount are always present and the others only when they
     * differ from their "unset" value.
     */
    fun toJson(): String {
        val obj = JSONObject()
        val df3 = UnitFormatter.threeDecimalFormat
        obj.put("PDOP", df3.format(pdop))
        obj.put("HDOP", df3.format(hdop))
        obj.put("VDOP", df3.format(vdop))
        if (geoidDifference != 0.0) {
            obj.put("GeoidDifference", df3.format(geoidDifference))
        }
        if (satellites.size != 0) {
            obj.put("SatellitesInView", satellites.size)
        }
        if (satellitesInUse != 0) {
            obj.put("SatellitesInUse", satellitesInUse)
        }
        if (latitudeError != 0.0) {
            obj.put("LatitudeError", df3.format(latitudeError))
        }
        if (longitudeError != 0.0) {
            obj.put("LongitudeError", df3.format(longitudeError))
        }
        if (elevationError != 0.0) {
            obj.put("ElevationError", df3.format(elevationError))
        }
        if (diffAge != -1.0) {
            obj.put("AgeOfDifferential", diffAge)
        }
        if ("" != diffStationId) {
            obj.put("ReferenceStationID", diffStationId)
        }
        if (baselineLength > 0.0) {
            obj.put("BaselineLength", df3.format(baselineLength))
        }
        if (compassBearing >= 0.0) {
            obj.put("CompassBearing", df3.format(compassBearing))
        }
        obj.put("AveragingCount", averagingCount)
        return obj.toString()
    }

    /**
     * -1.0 for an Invalid fix is what makes toLocation fall back to its fix-type default accuracy.
     */
    val horizontalAccuracy: Double
        get() =
            if (fixType == FixType.Invalid) {
                -1.0
            } else {
                max(latitudeError, longitudeError)
            }

    val verticalAccuracy: Double
        get() = if (fixType == FixType.Invalid) {
            -1.0
        } else {
            elevationError
        }

    /**
     * With undulation 12.0 and altitude 30.0, geoidHeight is 12.0, so the result is 12.0 - 30.0 =
     * -18.0; the result is 0.0 when geoidHeight is 0 and the preference is off.
     */
    val geoidDifference: Double
        get() =
            if (geoidHeight == 0.0) {
                if (Prefs.prefs.getBoolean("pref_use_gnss_geoid", false)) {
                    mslHeight - altitude
                } else {
                    0.0
                }
            } else {
                geoidHeight - altitude
            }

    /**
     * Counts satellites whose faded flag is set; an empty map gives 0, so toJson omits
     * SatellitesInUse.
     */
    val satellitesInUse: Int
        get() = if (satellites.isEmpty()) {
        0
    } else {
        satellites.values.count { it.faded }
    }
}
