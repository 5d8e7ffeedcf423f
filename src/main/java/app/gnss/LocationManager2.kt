/*
 * LocationManager2 is a process-wide hub for location fixes. On first use it registers the compass
 * sensors and subscribes to CompassSensor bearings, keeping the latest bearing. dispatchLocation
 * records each GnssFix as the last location and hands it to every registered listener.
 * dispatchToUi posts fixes to sidebar fragments on their UI thread. Background handling stops
 * device GNSS updates and the compass sensors only when no external receiver is connected and no
 * listener needs background updates; adding or removing listeners re-evaluates this. mockLocation
 * stamps the compass bearing on a fix, dispatches it and, when the preference allows, republishes
 * it as a test GPS location with satellite and precision extras.
 */
package app.gnss

import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import app.context.ProjectHelper
import app.gnss.sidebar.LocationInfoTask
import app.gnss.sidebar.SkyplotSidebarFragment
import app.gnss2.ConnectionState
import app.gnss3.FixType
import app.geo.GeoUtils
import kotlin.math.roundToInt
import np.com.softwel.swmaps.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object LocationManager2 : LocationObserver {
    /**
     * Add, remove and dispatchLocation synchronize on this list itself.
     */
    val locationListeners = ArrayList<LocationListener2> ()
    /**
     * dispatchToUi casts every entry to SkyplotSidebarFragment.
     */
    val uiSubscribers = ArrayList<LocationSubscriber> ()

    /**
     * This holds the fix most recently passed to dispatchLocation, including fixes from
     * mockLocation. It is read through getLastLocation.
     */
    private var lastLocation : GnssFix? = null
    var compassBearing = 0.0
    var isInBackground = false

    init
    {
        // The init block runs once, on first access to the object. Both sensors are unregistered
        // before registering again, so any earlier registration of this listener is cleared first.
        val sensorManager = CompassSensor.sensorManager

        try {
            sensorManager?.unregisterListener(CompassSensor, CompassSensor.accelerometer)
            sensorManager?.unregisterListener(CompassSensor, CompassSensor.magnetometer)
        } catch (e: Exception) {

        }

        // Both sensors are registered at SENSOR_DELAY_UI. A null sensorManager skips the calls,
        // and exceptions are ignored.
        try {
            sensorManager?.registerListener(CompassSensor, CompassSensor.accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager?.registerListener(CompassSensor, CompassSensor.magnetometer, SensorManager.SENSOR_DELAY_UI)
        } catch (e: Exception) {

        }

        // From here on the hub can push values to this object, for example through
        // onBearingChanged.
        CompassSensor.addBearingListener(this)
    }

    override fun onBearingChanged(bearing: Double) {
        this.compassBearing = bearing
    }

    /**
     * A listener already in the list is not added again. If the app is in the background, the new
     * listener needs background updates, and no external receiver is connected, device GNSS
     * updates are re-enabled because onEnterBackground may have stopped them.
     */
    fun addLocationListener(l : LocationListener2) {
        synchronized(this.locationListeners) {
            if (!this.locationListeners.contains(l)){
                this.locationListeners.add(l)
                Log.e("SWLOC", "Added location listener")

                if (this.isInBackground && l.needsBackgroundUpdates() && !this.isExternalGnssConnected()) {

                    GnssLocationSource.enableUpdates()
                }
            }
        }
    }

    /**
     * isInBackground is set first, so later add and remove calls re-check it. Device GNSS updates
     * and both sensors are stopped only when no external receiver is connected and no listener
     * needs background updates.
     */
    fun onEnterBackground() {
        this.isInBackground = true
        Log.i ("SWLOC", "App to background!")

        // With an external receiver connected, nothing is stopped.
        if (!this.isExternalGnssConnected()) {
            // A single listener that needs background updates ends the method early, leaving both
            // GNSS updates and the sensors running.
            for (l in this.locationListeners) {
                if (l.needsBackgroundUpdates()) {
                    return
                }
            }

            GnssLocationSource.disableUpdates()

            try {
                val sensorManager = CompassSensor.sensorManager
                sensorManager?.unregisterListener(CompassSensor, CompassSensor.accelerometer)
                sensorManager?.unregisterListener(CompassSensor, CompassSensor.magnetometer)
            } catch (e: Exception) {

            }
        }

    }

    /**
     * The fix is stored before dispatch. Each listener call is wrapped in its own try, so one
     * listener throwing does not keep the others from being notified.
     */
    fun dispatchLocation(loc : GnssFix) {
        this.lastLocation = loc

        synchronized(this.locationListeners) {
            for (l in this.locationListeners) {
                try {
                    l.onLocationChanged(loc)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A subscriber that is not a SkyplotSidebarFragment, or a fragment with no activity attached,
     * throws. The exception is caught and printed, and that subscriber is skipped for this fix.
     */
    fun dispatchToUi(loc : GnssFix) {
        synchronized(this.uiSubscribers) {
            for (subscriber in this.uiSubscribers) {
                try {
                    val sfrag = subscriber as SkyplotSidebarFragment
                    sfrag.requireActivity().runOnUiThread(LocationInfoTask(sfrag, loc, 0))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A fix at exactly latitude 0.0 and longitude 0.0 is treated as no fix and returns null. When
     * no fix was stored, both comparisons are false and the stored null is returned.
     */
    fun getLastLocation() : GnssFix? {
        if (this.lastLocation?.latitude == 0.0 && this.lastLocation?.longitude == 0.0) {
            return null
        }

        return this.lastLocation
    }

    /**
     * Any connection state other than NotConnected counts as connected.
     */
    fun isExternalGnssConnected () : Boolean {
        return GnssManager.connectionState.value != ConnectionState.NotConnected
    }

    /**
     * On the main dispatcher, the current UI data is copied with showKalman set to false and
     * assigned back. The other flags are kept.
     */
    fun onExternalGnssDisconnected() {
        Log.i ("SWLOC", "External GNSS Disconnected!")

        CoroutineScope(Dispatchers.Main).launch {
                GnssUiFlags.uiData.value = GnssUiFlags.uiData.value.copy(showKalman = false)
        }
    }

    /**
     * The fix goes to the listeners before the preference check, so they receive it even when mock
     * publishing is off.
     */
    fun mockLocation(location : GnssFix) {
        location.compassBearing = compassBearing

        LocationManager2.dispatchLocation(location)

        val context = App.appContext

        if (!ProjectHelper.getPreferences().getBoolean("pref_mock_location", false)) {
            return
        }

        // Only a fix that is not FixType.Invalid and not at exactly 0,0 is published as a mock
        // location.
        if (ProjectHelper.getPreferences().getBoolean("pref_mock_location", false)
            && location.fixType != FixType.Invalid
            && (location.latitude != 0.0 || location.longitude != 0.0))
        {
            val loc2 = Location(LocationManager.GPS_PROVIDER)
            loc2.latitude = location.latitude
            loc2.longitude = location.longitude
            loc2.accuracy = location.horizontalAccuracy.toFloat()
            // A zero or negative reported horizontal accuracy is replaced by the default accuracy
            // for the fix type.
            if (loc2.accuracy <= 0) {
                loc2.accuracy = GeoUtils.accuracyForFix(location.fixType)
            }

            // verticalAccuracyMeters exists only from API level 26 (Android O). It gets the same
            // fallback to the fix-type default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                loc2.verticalAccuracyMeters = location.verticalAccuracy.toFloat() //use vrms
                if (loc2.verticalAccuracyMeters <= 0) {
                    loc2.verticalAccuracyMeters = GeoUtils.accuracyForFix(location.fixType)
                }
            }

            loc2.altitude = location.altitude
            loc2.time = location.timestamp
            loc2.speed = location.speed.toFloat()
            loc2.bearing = location.bearing.toFloat()

            val extras = Bundle()
            extras.putFloat("hdop", location.hdop.toFloat())
            extras.putFloat("vdop", location.vdop.toFloat())
            extras.putFloat("pdop", location.pdop.toFloat())
            extras.putString("diffID", location.diffStationId)
            extras.putFloat("diffAge", location.diffAge.toFloat())
            extras.putInt("diffStatus", location.fixType.code)
            extras.putFloat("vrms", location.verticalAccuracy.toFloat())
            extras.putFloat("hrms", location.horizontalAccuracy.toFloat())
            extras.putFloat("mslHeight", location.geoidHeight.toFloat())
            extras.putFloat("undulation", location.geoidDifference.toFloat())

            extras.putString("receiverModel", "GNSS Master")
            extras.putString("mockProvider", "GNSS Master")

            // The satellites map is flattened to its values once. Every array below is built from
            // this same list, so index i describes the same satellite in each array.
            val sats = location.satellites.map { (_, s) -> s }.toList()

            val satIds = sats.map { it.rawPrn }.toIntArray()
            val satElvs = sats.map { it.elevation.roundToInt() }.toIntArray()
            val satAzms = sats.map { it.azimuth.roundToInt() }.toIntArray()
            val satSnrs = sats.map { it.peakSnr().roundToInt() }.toIntArray()
            val satFadeds = sats.map { it.faded }.toBooleanArray()
            val satTypes = sats.map { it.constellationRank }.toIntArray()

            extras.putIntArray("satellitesId", satIds)
            extras.putIntArray("satellitesElv", satElvs)
            extras.putIntArray("satellitesAzm", satAzms)
            extras.putIntArray("satellitesSnr", satSnrs)
            extras.putBooleanArray("satellitesUse", satFadeds)
            extras.putIntArray("satellitesType", satTypes)
            extras.putInt("totalSatInView", sats.size)
            extras.putInt("satellitesView", sats.size)

            loc2.extras = extras
            // Both time and elapsed realtime are set, because the platform accepts only a complete
            // Location as a test location.
            loc2.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()

            try {
                // If enabling the test provider throws, registerMockGpsProvider is tried. If that
                // returns false, this fix is not published.
                GeoUtils.getLocationManager().setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
            } catch (e: Exception) {
                //need to register

                val success = GeoUtils.registerMockGpsProvider()
                if (!success) {
                    return
                }
            }

            try {
                // The provider is marked available before the location is set. A failure in either
                // call is logged and not rethrown.
                GeoUtils.getLocationManager().setTestProviderStatus(
                    LocationManager.GPS_PROVIDER,
                    LocationProvider.AVAILABLE,
                    null,
                    System.currentTimeMillis()
                )
                GeoUtils.getLocationManager().setTestProviderLocation(LocationManager.GPS_PROVIDER, loc2)
                // The log counts the satellites whose faded flag is set and reports that count as
                // ActiveCount.
                val activeSats = location.satellites.filter { (_, s) -> s.faded }
                Log.e("MOCK", "Mock location sent! SatCount=" + location.satellites.size + " ActiveCount=" + activeSats.size)
            } catch (e: Exception) {
                Log.e("MOCK", "Mock location send failed!")
                e.printStackTrace()
            }
        }
    }

    fun removeLocationListener(l : LocationListener2) {
        synchronized(this.locationListeners) {
            this.locationListeners.remove(l)
            Log.e("SWLOC", "Removed location listener")
            // While in the background, removing a listener re-runs onEnterBackground. Once the
            // last listener needing background updates is gone, GNSS updates and the sensors stop.
            if (this.isInBackground) {
                this.onEnterBackground()
            }
        }
    }
}
