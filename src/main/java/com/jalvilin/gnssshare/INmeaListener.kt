/*
 * Callback for receiving one NMEA sentence with its provider and time.
 */
package com.jalvilin.gnssshare

interface INmeaListener {
  fun onNmeaMessageReceived(provider: String, nmea: String, time: Long)
}
