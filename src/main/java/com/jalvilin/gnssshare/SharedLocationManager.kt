/*
 * Merges the device's own location providers with external GNSS data received by broadcast, behind
 * a LocationManager-like API. Internal fixes and NMEA arrive through one shared LocationListener
 * and an NmeaListenerCompat; external fixes and sentences arrive through a receiver registered at
 * construction. Every fix is stored per provider, and internal data is forwarded only while no
 * external fix is fresher than externalLocationTimeout. Listener exceptions are swallowed so one
 * failing listener does not stop delivery to the rest.
 */
package com.jalvilin.gnssshare

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.math.min

class SharedLocationManager(val appContext: Context, val additionalNmeaBroadcasts:Array<NmeaBroadcastSource> = arrayOf()){

    var externalProviderEnabled = true;
    /**
     * Milliseconds an external fix stays fresh; while the newest external fix is younger than
     * this, internal fixes and internal NMEA are not forwarded.
     */
    var externalLocationTimeout = 5000L;

    /**
     * Latest fix per provider name, internal and external alike; external keys are what make those
     * providers visible to the query methods.
     */
    private val receivedLocations = HashMap<String, Location>()
    private val listeners = ArrayList<LocationListener>()
    private val nmeaListeners = ArrayList<INmeaListener>()
    /**
     * Smallest distance and interval asked for by any listener so far; requestLocationUpdates only
     * lowers them and removeUpdates resets them when no listeners remain.
     */
    private var minDistance = Float.MAX_VALUE
    private var minTime :Long = 10000000L

    private val nmeaProviderLastTime = HashMap<String, Long>()

    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Snapshot taken once at construction; any name not in it, including a provider the system
     * adds later, counts as external.
     */
    private val internalProviders = locationManager.allProviders

    private val internalLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            location.provider?.also { provider ->
                receivedLocations[provider] = location
                // Example with the default 5000 ms: an external fix stamped 3000 ms ago holds this
                // internal fix back, one stamped 6000 ms ago lets it through. The fix is stored
                // above even when not forwarded.
                val extLocation = lastExternalLocation
                if (extLocation == null || (System.currentTimeMillis() - extLocation.time) > externalLocationTimeout) {
                    for (listener in listeners) {
                        try {
                            listener.onLocationChanged(location)
                        }catch (_:Exception){

                        }
                    }
                }
            }
        }

        override fun onFlushComplete(requestCode: Int) {
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }
    
    private val internalNmeaListener = object : INmeaListener {
        override fun onNmeaMessageReceived(
            provider: String,
            nmea: String,
            timestamp: Long
        ) {
            val extLocation = lastExternalLocation
            if (extLocation == null || (System.currentTimeMillis() - extLocation.time) > externalLocationTimeout) {
                processNmeaMessage(provider, nmea, timestamp)
            }
        }
    }

    private val nmeaListenerCompat = NmeaListenerCompat(internalNmeaListener)

    /**
     * Prefers GPS, then fused on API 31 and above, then the first listed provider; an empty list
     * or an exception gives null.
     */
    private val bestInternalLocationProvider :String?
        get() {
            return try {
                locationManager.allProviders.let { providers ->
                    when {
                        providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                        providers.contains("fused") && Build.VERSION.SDK_INT >= 31 -> "fused"
                        else -> providers.firstOrNull()
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
                null
            }

        }

    /**
     * Newest external fix by Location.time, or null if none has arrived; each key comes from the
     * map being iterated, so the lookup finds an entry.
     */
    private val lastExternalLocation : Location?
        get() {
            var loc:Location? = null
            for(provider in receivedLocations.keys){
                if(isInternalProvider(provider)) continue
                receivedLocations[provider]!!.also {
                    if(loc==null || loc.time < it.time) loc = it
                }
            }
            return loc
        }
    private fun isExternalProvider(provider:String) = !internalProviders.contains(provider)
    private fun isInternalProvider(provider:String) = internalProviders.contains(provider)

    /**
     * External fixes go to every listener unconditionally, whichever provider each listener asked
     * for.
     */
    private fun onExternalLocationReceived(loc:ExtLocation){
        val location = loc.toAndroidLocation()
        receivedLocations[loc.provider] = location
        for (listener in listeners){
            try {
                listener.onLocationChanged(location)
            }catch (_:Exception){

            }
        }
    }

    private fun processNmeaMessage(provider: String, nmea:String, timestamp: Long){
        // Recorded before any filtering, so a dropped internal sentence still updates its
        // provider's time; external entries here mark an active external NMEA source.
        nmeaProviderLastTime[provider] = timestamp
        if(isInternalProvider(provider)){
            for (p in nmeaProviderLastTime.keys){
                // if there is an active external nmea provider dont process internal nmeas
                if(isExternalProvider(p)){
                    val lastTime : Long = nmeaProviderLastTime[p] ?:0
                    // Example: an internal sentence at 10000 after an external one at 7000 gives
                    // 3000, under 5000, so it is dropped; at 13000 the gap is 6000 and it is
                    // delivered.
                    if((timestamp-lastTime)<5000L){
                        return
                    }
                }
            }
        }
        for (listener in nmeaListeners){
            try {
                listener.onNmeaMessageReceived(provider, nmea, timestamp)
            }catch (_:Exception){

            }
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerReceiver(){
        val filter = IntentFilter()

        filter.addAction(EXT_GNSS_LOCATION_RECEIVED)
        filter.addAction(EXT_GNSS_NMEA_RECEIVED)
        for(bc in additionalNmeaBroadcasts) filter.addAction(bc.broadcastId)

        // The flag form is used on API 33 and above, registering the receiver as exported so
        // broadcasts from other apps are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(mExtLocationReceiver, filter, Context.RECEIVER_EXPORTED)
        }
        else {
            appContext.registerReceiver(mExtLocationReceiver, filter)
        }
    }

    private val mExtLocationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.also { rIntent ->
                rIntent.action?.also { action ->

                    val addNmeaBc: NmeaBroadcastSource? = additionalNmeaBroadcasts.firstOrNull { it.broadcastId == action }

                    when{
                        action == EXT_GNSS_LOCATION_RECEIVED -> {
                            val location = ExtLocation.fromIntent(rIntent)
                            onExternalLocationReceived(location)
                        }
                        // An additional source matches by action; its providerName is used only
                        // when the intent has no provider extra, and UNKNOWN when neither exists.
                        // A missing time becomes 0, and broadcast NMEA skips the freshness gate
                        // applied to internal NMEA.
                        action == EXT_GNSS_NMEA_RECEIVED || addNmeaBc != null -> {
                            val nmeaProvider = rIntent.getStringExtra("provider") ?: addNmeaBc?.providerName ?: "UNKNOWN"
                            val nmea = rIntent.getStringExtra("nmea") ?: return //if there is no nmea message we cant do anything
                            val timestamp = rIntent.getLongExtra("time", 0L)
                            processNmeaMessage(nmeaProvider, nmea, timestamp)
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver property is declared above this block, so it is already initialized when
     * registration runs; moving this block above that declaration would register before the
     * receiver exists.
     */
    init {
        registerReceiver()
    }

    /**
     * The system NMEA callback is attached only for the first listener and detached in
     * removeNmeaListener when the last is removed; the same listener can be added twice.
     */
    fun addNmeaListener(listener: INmeaListener){
        if(nmeaListeners.isEmpty()){
            nmeaListenerCompat.addNmeaListener(locationManager)
        }
        nmeaListeners.add(listener)
    }

    /**
     * Starts from the system's providers and appends each external provider that has delivered at
     * least one fix.
     */
    fun getAllProviders(): List<String> {
        val providers = locationManager.allProviders
        for(p in receivedLocations.keys){
            if(isExternalProvider(p)) providers.add(p)
        }
        return providers
    }

    fun getCurrentLocation(
        provider: String,
        locationRequest: LocationRequest,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        consumer: Consumer<Location?>
    ){
        // External providers answer at once with the stored fix, possibly null, on the calling
        // thread rather than the executor; below API 24 the consumer is never called, and on 24 to
        // 30 internal providers get null.
        if(isExternalProvider(provider)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                consumer.accept(receivedLocations[provider])
            }
            return
        }else if(Build.VERSION.SDK_INT >= 31) {
            return locationManager.getCurrentLocation(provider, locationRequest, cancellationSignal, executor, consumer)
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            consumer.accept(null)
        }
    }

    fun getLastKnownLocation(provider: String): Location? {
        return if(isInternalProvider(provider)){
            locationManager.getLastKnownLocation(provider)
        }else if(receivedLocations.containsKey(provider)){
            receivedLocations[provider]
        }else{
            null
        }
    }

    fun getProviders(enabledOnly:Boolean): List<String> {
        val providers = locationManager.getProviders(enabledOnly)
        for(p in receivedLocations.keys){
            if(isExternalProvider(p)) providers.add(p)
        }
        return providers
    }

    fun hasProvider(provider:String):Boolean{
        return getAllProviders().contains(provider)
    }

    /**
     * All external providers share one flag, even one that has never sent data.
     */
    fun isProviderEnabled(provider:String):Boolean{
        return if(isExternalProvider(provider)){
            externalProviderEnabled
        }else{
            locationManager.isProviderEnabled(provider)
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun removeNmeaListener(listener: INmeaListener){
        nmeaListeners.remove(listener)
        if(nmeaListeners.isEmpty()){
            nmeaListenerCompat.removeNmeaListener(locationManager)
        }
    }

    /**
     * Removing the last listener stops internal updates and restores the initial thresholds, so
     * later requests are not bound by earlier minimums.
     */
    fun removeUpdates(listener:LocationListener){
        listeners.remove(listener)
        if(listeners.isEmpty()){
            locationManager.removeUpdates(internalLocationListener)
            minDistance = Float.MAX_VALUE
            minTime = 10000000L
        }
    }

    fun requestLocationUpdates(provider: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener){
        if(!listeners.contains(listener)) listeners.add(listener)
        // Removing first keeps a single registration carrying the merged thresholds. Example: 1000
        // ms and 10 m, then 5000 ms and 2 m, registers 1000 ms and 2 m.
        locationManager.removeUpdates(internalLocationListener)
        this.minDistance = min(this.minDistance,minDistanceM)
        this.minTime = min(this.minTime, minTimeMs)
        return if(isExternalProvider(provider)){
            // External providers still drive internal updates on the best internal provider, so
            // fallback fixes flow when external data goes stale; with no internal provider the
            // listener is kept but nothing is registered.
            val internalProvider = this.bestInternalLocationProvider ?: return
            locationManager.requestLocationUpdates(internalProvider, this.minTime, this.minDistance, internalLocationListener)
        }else{
            locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, internalLocationListener)
        }
    }

    fun getCurrentLocation(
        provider: String,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        consumer: Consumer<Location?>
    ){
        // Same as the other overload, except that delegation for internal providers starts at API
        // 30 here.
        if(isExternalProvider(provider)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                consumer.accept(receivedLocations[provider])
            }
            return
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return locationManager.getCurrentLocation(provider, cancellationSignal, executor, consumer)
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            consumer.accept(null)
        }
    }

    companion object{
        /**
         * Intent actions the receiver listens for; NMEA intents carry provider, nmea and time
         * extras, while location intents are parsed by ExtLocation.fromIntent.
         */
        private const val EXT_GNSS_LOCATION_RECEIVED = "ext.gnss.location"
        private const val EXT_GNSS_NMEA_RECEIVED = "ext.gnss.nmea"
    }
}
