/*
 * Broadcasts GNSS data: shareLocation sends a full fix converted through ExtLocation, and
 * shareNmea sends one NMEA sentence tagged with providerName.
 */
package com.jalvilin.gnssshare

import android.content.Context
import android.content.Intent
import android.location.Location

class LocationShareServer(
  var providerName: String
) {

  companion object {
    const val EXT_GNSS_LOCATION_RECEIVED = "ext.gnss.location"
    const val EXT_GNSS_NMEA_RECEIVED = "ext.gnss.nmea"
  }

  fun shareLocation(appContext: Context, location: Location) {
    // The broadcast's provider comes from the Location itself; providerName is not used here.
    val intent = ExtLocation.fromLocation(location).toIntent(EXT_GNSS_LOCATION_RECEIVED)
    appContext.sendBroadcast(intent)
  }

  fun shareNmea(appContext: Context, nmea: String) {
    val intent = Intent()
    intent.action = EXT_GNSS_NMEA_RECEIVED
    intent.putExtra("nmea", nmea)
    intent.putExtra("provider", providerName)
    // The time is the wall clock at sending, not taken from the sentence.
    intent.putExtra("time", System.currentTimeMillis())
    appContext.sendBroadcast(intent)
  }
}
