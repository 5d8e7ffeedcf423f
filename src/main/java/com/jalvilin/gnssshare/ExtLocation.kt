/*
 * Holds one GNSS fix plus receiver extras, such as dilution-of-precision values,
 * differential-correction data and per-satellite arrays, and converts it between three forms.
 * toAndroidLocation packs the extras into a Location's extras Bundle, and fromLocation unpacks
 * them. toIntent and fromIntent write and read the same fields as flat Intent extras, keyed by the
 * property names. Every field starts at zero or empty, and every reader falls back to those values
 * when a key is missing, so a partly filled source still yields a complete object.
 */
package com.jalvilin.gnssshare

import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle

class ExtLocation {
  var provider: String = ""
  var time: Long = 0L
  var latitude: Double = 0.0
  var longitude: Double = 0.0
  var altitude: Double = 0.0
  var speed: Float = 0.0f
  var bearing: Float = 0.0f
  var accuracy: Float = 0.0f
  var verticalAccuracy: Float = 0.0f
  var antHeight: Float = 0.0f
  var pdop: Float = 0.0f
  var hdop: Float = 0.0f
  var vdop: Float = 0.0f
  var diffID: String = ""
  var diffAge: Float = 0.0f
  var diffStatus: Int = 0
  var mslHeight: Float = 0.0f
  var undulation: Float = 0.0f
  var satellitesView: Int = 0
  /**
   * The six satellite arrays are passed through every conversion exactly as given; nothing here
   * checks that their lengths match each other or satellitesView.
   */
  var satellitesId: IntArray = intArrayOf()
  var satellitesAzm: IntArray = intArrayOf()
  var satellitesElv: IntArray = intArrayOf()
  var satellitesSnr: IntArray = intArrayOf()
  var satellitesUse: BooleanArray = booleanArrayOf()
  var satellitesType: IntArray = intArrayOf()

  /**
   * Sets the standard fields on a new platform Location, so readers using only the Location API
   * still get position, speed, bearing and horizontal accuracy; every other field goes into a
   * fresh extras Bundle.
   */
  fun toAndroidLocation(): Location {
    val location = Location(provider)
    location.time = time
    location.latitude = latitude
    location.longitude = longitude
    location.altitude = altitude
    location.speed = speed
    location.bearing = bearing
    location.accuracy = accuracy


    // verticalAccuracyMeters exists only from API 26; on older devices vertical accuracy survives
    // only as the "vrms" extra written below, which fromLocation reads back on those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      location.verticalAccuracyMeters = verticalAccuracy
    }
    val bundle = Bundle()
    bundle.putFloat("antHeight", antHeight)
    bundle.putFloat("hdop", hdop)
    bundle.putFloat("vdop", vdop)
    bundle.putFloat("pdop", pdop)
    bundle.putString("diffID", diffID)
    bundle.putFloat("diffAge", diffAge)
    bundle.putInt("diffStatus", diffStatus)
    // accuracy and verticalAccuracy are also written under "hrms" and "vrms", so a fix with
    // accuracy 2.5 carries 2.5 both in Location.accuracy and in the "hrms" extra.
    bundle.putFloat("vrms", verticalAccuracy)
    bundle.putFloat("hrms", accuracy)
    bundle.putFloat("mslHeight", mslHeight)
    bundle.putFloat("undulation", undulation)
    bundle.putIntArray("satellitesId", satellitesId)
    bundle.putIntArray("satellitesAzm", satellitesAzm)
    bundle.putIntArray("satellitesElv", satellitesElv)
    bundle.putIntArray("satellitesSnr", satellitesSnr)
    bundle.putBooleanArray("satellitesUse", satellitesUse)
    bundle.putIntArray("satellitesType", satellitesType)
    // The satellite count goes under two keys holding the same value; fromLocation reads only
    // "satellitesView".
    bundle.putInt("totalSatInView", satellitesView)
    bundle.putInt("satellitesView", satellitesView)
    location.extras = bundle
    return location
  }

  /**
   * Writes every field as its own extra, keyed by the property name, which is exactly the key set
   * fromIntent reads, so toIntent followed by fromIntent gives back the same values; the extra
   * "hrms", "vrms" and "totalSatInView" keys of toAndroidLocation are not written here.
   */
  fun toIntent(action: String): Intent {
    val intent = Intent()
    intent.action = action
    intent.putExtra("provider", provider)
    intent.putExtra("time", time)
    intent.putExtra("latitude", latitude)
    intent.putExtra("longitude", longitude)
    intent.putExtra("altitude", altitude)
    intent.putExtra("speed", speed)
    intent.putExtra("bearing", bearing)
    intent.putExtra("accuracy", accuracy)
    intent.putExtra("verticalAccuracy", verticalAccuracy)
    intent.putExtra("antHeight", antHeight)
    intent.putExtra("pdop", pdop)
    intent.putExtra("hdop", hdop)
    intent.putExtra("vdop", vdop)
    intent.putExtra("diffID", diffID)
    intent.putExtra("diffAge", diffAge)
    intent.putExtra("diffStatus", diffStatus)
    intent.putExtra("mslHeight", mslHeight)
    intent.putExtra("undulation", undulation)
    intent.putExtra("satellitesView", satellitesView)
    intent.putExtra("satellitesId", satellitesId)
    intent.putExtra("satellitesAzm", satellitesAzm)
    intent.putExtra("satellitesElv", satellitesElv)
    intent.putExtra("satellitesSnr", satellitesSnr)
    intent.putExtra("satellitesUse", satellitesUse)
    intent.putExtra("satellitesType", satellitesType)
    return intent
  }

  companion object {
    /**
     * Reads each field back by the keys toIntent writes; an absent key leaves the default 0, 0.0,
     * empty string or empty array, so an Intent lacking "latitude" yields latitude 0.0 rather than
     * an error.
     */
    fun fromIntent(intent: Intent): ExtLocation {
      val location = ExtLocation()
      location.provider = intent.getStringExtra("provider").orEmpty()
      location.time = intent.getLongExtra("time", 0)
      location.latitude = intent.getDoubleExtra("latitude", 0.0)
      location.longitude = intent.getDoubleExtra("longitude", 0.0)
      location.altitude = intent.getDoubleExtra("altitude", 0.0)
      location.speed = intent.getFloatExtra("speed", 0f)
      location.bearing = intent.getFloatExtra("bearing", 0f)
      location.accuracy = intent.getFloatExtra("accuracy", 0f)
      location.verticalAccuracy = intent.getFloatExtra("verticalAccuracy", 0f)
      location.antHeight = intent.getFloatExtra("antHeight", 0f)
      location.pdop = intent.getFloatExtra("pdop", 0f)
      location.hdop = intent.getFloatExtra("hdop", 0f)
      location.vdop = intent.getFloatExtra("vdop", 0f)
      location.diffID = intent.getStringExtra("diffID").orEmpty()
      location.diffAge = intent.getFloatExtra("diffAge", 0f)
      location.diffStatus = intent.getIntExtra("diffStatus", 0)
      location.mslHeight = intent.getFloatExtra("mslHeight", 0f)
      location.undulation = intent.getFloatExtra("undulation", 0f)
      location.satellitesView = intent.getIntExtra("satellitesView", 0)
      location.satellitesId = intent.getIntArrayExtra("satellitesId") ?: intArrayOf()
      location.satellitesAzm = intent.getIntArrayExtra("satellitesAzm") ?: intArrayOf()
      location.satellitesElv = intent.getIntArrayExtra("satellitesElv") ?: intArrayOf()
      location.satellitesSnr = intent.getIntArrayExtra("satellitesSnr") ?: intArrayOf()
      location.satellitesUse = intent.getBooleanArrayExtra("satellitesUse") ?: booleanArrayOf()
      location.satellitesType = intent.getIntArrayExtra("satellitesType") ?: intArrayOf()
      return location
    }

    /**
     * Copies the standard Location fields directly and takes the rest from its extras Bundle; when
     * extras is null, each safe call yields null and the elvis fallback sets zero or empty, so a
     * plain platform Location converts without failing.
     */
    fun fromLocation(location: Location): ExtLocation {
      var extLocation = ExtLocation()

      extLocation.provider = location.provider.orEmpty()
      extLocation.time = location.time
      extLocation.latitude = location.latitude
      extLocation.longitude = location.longitude
      extLocation.altitude = location.altitude
      extLocation.speed = location.speed
      extLocation.bearing = location.bearing
      extLocation.accuracy = location.accuracy

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        extLocation.verticalAccuracy = location.verticalAccuracyMeters
      } else {
        extLocation.verticalAccuracy = location.extras?.getFloat("vrms") ?: 0f
      }

      extLocation.antHeight = location.extras?.getFloat("antHeight", 0f) ?: 0f
      extLocation.pdop = location.extras?.getFloat("pdop", 0f) ?: 0f
      extLocation.hdop = location.extras?.getFloat("hdop", 0f) ?: 0f
      extLocation.vdop = location.extras?.getFloat("vdop", 0f) ?: 0f
      extLocation.diffID = location.extras?.getString("diffID").orEmpty()
      extLocation.diffAge = location.extras?.getFloat("diffAge", 0f) ?: 0f
      extLocation.diffStatus = location.extras?.getInt("diffStatus", 0) ?: 0
      extLocation.mslHeight = location.extras?.getFloat("mslHeight", 0f) ?: 0f
      extLocation.undulation = location.extras?.getFloat("undulation", 0f) ?: 0f
      extLocation.satellitesView = location.extras?.getInt("satellitesView", 0) ?: 0
      extLocation.satellitesId = location.extras?.getIntArray("satellitesId") ?: intArrayOf()
      extLocation.satellitesAzm = location.extras?.getIntArray("satellitesAzm") ?: intArrayOf()
      extLocation.satellitesElv = location.extras?.getIntArray("satellitesElv") ?: intArrayOf()
      extLocation.satellitesSnr = location.extras?.getIntArray("satellitesSnr") ?: intArrayOf()
      extLocation.satellitesUse = location.extras?.getBooleanArray("satellitesUse") ?: booleanArrayOf()
      extLocation.satellitesType = location.extras?.getIntArray("satellitesType") ?: intArrayOf()

      return extLocation
    }
  }
}
