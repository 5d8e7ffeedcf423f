/*
 * Forwards platform NMEA sentences to an INmeaListener, always tagging them with the GPS provider
 * name. On API 24 and above it registers an OnNmeaMessageListener and keeps it so removal can pass
 * the same object. Below that it invokes the GpsStatus.NmeaListener add and remove methods by
 * reflection, using one fixed adapter instance for both calls.
 */
package com.jalvilin.gnssshare

import android.annotation.SuppressLint
import android.location.GpsStatus
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import java.lang.reflect.InvocationTargetException

class NmeaListenerCompat(val listener: INmeaListener) {

    private var nmeaListener: OnNmeaMessageListener? = null

    /**
     * Looked up by name only on first use, so devices on API 24 and above never resolve it;
     * getMethod throws if the method is absent.
     */
    private val addNmeaListenerCompat by lazy {
        LocationManager::class.java.getMethod("addNmeaListener", GpsStatus.NmeaListener::class.java)
    }
    private val removeNmeaListenerCompat by lazy {
        LocationManager::class.java.getMethod("removeNmeaListener", GpsStatus.NmeaListener::class.java)
    }
    /**
     * The legacy callback supplies the timestamp first and the sentence second, so the arguments
     * are swapped here.
     */
    private val nmeaListenerCompat = GpsStatus.NmeaListener { l, s ->
        onNmeaMessageReceived(s, l)
    }

    private fun onNmeaMessageReceived(nmea: String, timestamp: Long) {
        listener.onNmeaMessageReceived(LocationManager.GPS_PROVIDER, nmea, timestamp)
    }

    @SuppressLint("MissingPermission")
    fun addNmeaListener(loc: LocationManager) {
        if (Build.VERSION.SDK_INT >= 24) {
            OnNmeaMessageListener { nmea, timestamp ->
                onNmeaMessageReceived(nmea, timestamp)
            }.also {
                nmeaListener = it
                loc.addNmeaListener(it)
            }
        } else {
            addNmeaListenerCompat.invoke(loc, nmeaListenerCompat)
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun removeNmeaListener(loc: LocationManager) {
        if (Build.VERSION.SDK_INT >= 24) {
            nmeaListener?.also {
                loc.removeNmeaListener(it)
            }
        } else {
            removeNmeaListenerCompat.invoke(loc, nmeaListenerCompat)
        }
    }
}
