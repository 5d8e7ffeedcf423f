/*
 * Singleton that feeds internally sourced positions to LocationManager2, listening both to Android
 * location updates and to NMEA sentences delivered through a shared location manager. NMEA goes
 * through an NmeaParser, which calls back onFixUpdated and onSnrReceived; every dispatch is
 * skipped while an external GNSS is connected. Once any NMEA sentence has arrived,
 * onLocationChanged stops dispatching the platform Location itself and only copies its error
 * figures into the parser's fix, and only until a GST sentence is seen. enableUpdates always
 * removes the current registration first, so repeated calls do not stack listeners.
 */
package app.gnss

import android.Manifest
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import app.context.ProjectHelper
import app.gnss3.NmeaParser
import app.gnss3.GnssFixListener
import app.utils.toGnssFix
import com.jalvilin.gnssshare.INmeaListener
import com.jalvilin.gnssshare.NmeaBroadcastSource
import com.jalvilin.gnssshare.SharedLocationManager

object GnssLocationSource: LocationListenerCompat, INmeaListener, GnssFixListener {
    /**
     * Set on the first NMEA sentence; nothing in this object clears it afterwards, so platform
     * locations are no longer dispatched directly from then on.
     */
    private var nmeaSeen = false
    private var gstSeen = false
    /**
     * Timestamp of the last NMEA sentence that was accepted, used to hold back internal "gps"
     * sentences for 5 s after it.
     */
    private var lastNmeaTime: Long = 0L
    private var lastProvider: String = ""//keeps track of the last provider
    val locationManager: SharedLocationManager
    val fixTracker:NmeaParser
    var activeProvider: String? =  null

    /**
     * Runs on first access of the object, so the manager, parser and provider-change receiver
     * exist before any of the methods below are used.
     */
    init {
        val nmeaSource = NmeaBroadcastSource("SW Maps Connector", "np.com.softwel.swmaps.NMEA_RECEIVED")
        val sources = arrayOf(nmeaSource)
        locationManager = SharedLocationManager(ProjectHelper.getAppContext(), sources)
        fixTracker = NmeaParser(LocationSource.InternalGnss, this)
        lastProvider = ""
        // Internal updates restart whenever a location provider is switched back on.
        ContextCompat.registerReceiver(ProjectHelper.getAppContext(), ProviderStateReceiver(),
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Order is GPS, then fused on API 31 and later, then the first listed provider; it returns
     * null for an empty list or when listing throws.
     */
    fun pickProvider(): String? {//returns system provider name based on priority
        try {
            val availableProviders = locationManager.getAllProviders()
            return when {
                availableProviders.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                availableProviders.contains(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> LocationManager.FUSED_PROVIDER
                else ->  availableProviders.firstOrNull()
            }
        }catch (e:Exception){
            e.printStackTrace()
            return null
        }

    }

    fun enableUpdates() {
        disableUpdates()
        // Without fine location permission nothing is requested, and the disableUpdates call above
        // leaves updates off.
        if (ContextCompat.checkSelfPermission(ProjectHelper.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            activeProvider = pickProvider()
            if(activeProvider!=null){
                // Requests one update per 1000 ms with a 0 m minimum distance.
                locationManager.requestLocationUpdates(activeProvider!!, 1000L, 0.0f, this)
                Log.e("INT_GNSS", "Enable location updates")
            }

        }
    }

    /**
     * A SecurityException or IllegalArgumentException from removal is only printed, so calling
     * this with no active registration is harmless to callers.
     */
    fun disableUpdates() {
        Log.e("INT_GNSS", "Disable location updates")
        try {
            locationManager.removeUpdates(this)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }catch (e: IllegalArgumentException){
                e.printStackTrace()
        }
    }

    /**
     * Sets the current compass bearing on the parsed fix before dispatching it.
     */
    override fun onFixUpdated(location: GnssFix, hasFullFix: Boolean) {
        if(LocationManager2.isExternalGnssConnected())return
        location.compassBearing = LocationManager2.compassBearing
        LocationManager2.dispatchLocation(location)
    }

    override fun onSnrReceived(location: GnssFix) {
        if(!LocationManager2.isExternalGnssConnected()){
            LocationManager2.dispatchToUi(location)
        }
    }

    /**
     * Example: an external app's sentence at 10000 sets lastNmeaTime to 10000; a "gps" sentence at
     * 13000 is dropped (13000 < 15000) and does not move lastNmeaTime, so internal sentences stay
     * blocked while external ones keep arriving.
     */
    override fun onNmeaMessageReceived(provider: String, nmea: String, timestamp: Long) {
        nmeaSeen = true
        if (fixTracker.source == LocationSource.ExternalApp && provider=="gps") {
            if (timestamp < lastNmeaTime + 5000) {
                return  // while an external app feeds NMEA, skip internal gps sentences for 5 s
            }
        }
        lastNmeaTime = timestamp

        // Switching provider restarts the parser before the new sentence is parsed.
        if (provider != lastProvider) {
            fixTracker.refresh()
        }
        lastProvider = provider

        // A provider or source change clears gstSeen so the new stream's error figures come from
        // platform locations until it sends its own GST.
        if (provider != fixTracker.fix.provider) {
            gstSeen = false
            fixTracker.fix.provider = provider
        }
        // Any provider other than "gps" is treated as an external app.
        val source = if (provider == "gps") LocationSource.InternalGnss else LocationSource.ExternalApp
        if (source != fixTracker.source) {
            gstSeen = false
            fixTracker.source = source
        }
        // A plain substring test, so any sentence containing "GST" sets the flag.
        if (nmea.contains("GST")) {
            gstSeen = true
        }
        fixTracker.parseNmea(nmea)
    }

    /**
     * Before any NMEA the platform Location is converted and sent to LocationManager2 directly,
     * and also to the UI when it carries satellites.
     */
    override fun onLocationChanged(location: Location) {//called by the Android location services
        if (!nmeaSeen) {//if there is no nmea then dispatch default location
            if (location.provider != lastProvider) {
                lastProvider = location.provider ?: ""
                nmeaSeen = false
                fixTracker.refresh()
            }
            val converted = location.toGnssFix()//convert to gnss fix
            if(!LocationManager2.isExternalGnssConnected()){
                converted.compassBearing = LocationManager2.compassBearing
                LocationManager2.dispatchLocation(converted)
            }
            if (converted.satellites.isNotEmpty()) {
                if (!LocationManager2.isExternalGnssConnected()) {
                    LocationManager2.dispatchToUi(converted)
                }
            }

        } else if (!gstSeen) {
            val converted = location.toGnssFix()//convert to gnss fix
            fixTracker.fix.latitudeError = converted.latitudeError
            fixTracker.fix.longitudeError = converted.longitudeError
            fixTracker.fix.elevationError = converted.elevationError
        }
    }
}
