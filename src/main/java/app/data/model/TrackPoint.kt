/*
 * Holds one recorded position with time, speed, accuracy and fix data, plus two JSON-object
 * strings for positioning data and extra fields. save writes it as a row of points, replacing a
 * row with the same key. The JSON strings are parsed into flat string maps on demand, and the
 * geoid difference is merged back into posData.
 */
package app.data.model

import android.content.ContentValues
import com.google.android.gms.maps.model.LatLng
import app.db.ProjectDatabase
import app.geo2.LatLngAlt
import org.json.JSONArray
import org.json.JSONObject
import app.util.DisplayScale

class TrackPoint (val uuid: String = "", val fid: String = "", val seq: Int = 0, var lat: Double = 0.0, var lon: Double = 0.0,
                  val elv: Double = 0.0, var orthoHeight: Double = 0.0, val time: Long = 0L, val startTime: Long = 0L,
                  /** instrument height */
                  val instrumentHeight: Double = 0.0, var fixQuality: Int = 0, val speed: Double = 0.0,
                  val bearing: Double = 0.0, val accuracyH: Double = 0.0, val accuracyV: Double = 0.0,
                  /** snap-to-vertex id */
                  val snapId: String = "", var posData: String = "", val additionalData: String = "",
) {
    /**
     * returns field-value pairs where value is a JSON-encoded String
     */
    fun getAdditionalData(): HashMap<String, String>?{
        // Never returns null: blank data gives an empty map, and malformed JSON leaves the map
        // empty or partly filled, with the exception printed.
        val rtn = HashMap<String, String>()
        if (!additionalData.isBlank()) {
            try {
                val asJson = JSONObject(additionalData)
                val names: JSONArray = asJson.names()!!
                for (i in 0 until names.length()){
                    val name = names.getString(i)
                    // getString turns non-string values into text, so {"n":2} maps n to "2".
                    rtn[name] = asJson.getString(name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return rtn
    }

    /** returns field-value pairs where value is a JSON-encoded String */
    fun getPosData(): HashMap<String, String> {
        val rtn = HashMap<String, String>()
        if (posData.isNotBlank()) {
            try {
                val asJson = JSONObject(posData)
                val names: JSONArray = asJson.names()!!
                for (i in 0 until names.length()){
                    val name = names.getString(i)
                    rtn[name] = asJson.getString(name)
                }
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return rtn
    }

    fun save(project: ProjectDatabase){
        val pt = ContentValues()
        pt.put("uuid", uuid)
        pt.put("fid", fid)
        pt.put("seq", seq)
        // Coordinates go through DisplayScale.round with 9 places and the metric measurements with
        // 3 before storage.
        pt.put("lat", DisplayScale.round(lat, 9))
        pt.put("lon", DisplayScale.round(lon, 9))
        pt.put("elv", DisplayScale.round(elv, 3))
        pt.put("ortho_ht", DisplayScale.round(orthoHeight, 3))
        pt.put("time", time)
        pt.put("start_time", startTime)
        pt.put("speed", DisplayScale.round(speed, 3))
        pt.put("bearing", DisplayScale.round(bearing, 3))
        pt.put("fix_quality", fixQuality)
        pt.put("instrument_ht", DisplayScale.round(instrumentHeight, 3))
        pt.put("snap_id", snapId)
        pt.put("accuracy_h", DisplayScale.round(accuracyH, 3))
        pt.put("accuracy_v", DisplayScale.round(accuracyV, 3))
        pt.put("pos_data", posData)
        pt.put("additional_data", additionalData)
        project.insertReplace("points", pt)
    }

    /**
     * Rebuilds posData from the parsed map with GeoidDifference set, keeping the other keys. All
     * values come back as strings, so {"a":1} becomes {"a":"1",...}. This changes only the object,
     * so save must be called to persist it.
     */
    fun setGeoidDifference(newValue: String){
        val additionalDataHash = this.getPosData()
        additionalDataHash["GeoidDifference"] = newValue
        val json = JSONObject()
        for (key in additionalDataHash.keys) {
            json.put(key, additionalDataHash[key])
        }
        posData = json.toString()
    }

    fun toLatLng(): LatLng{
        return LatLng(lat, lon)
    }
    /**
     * Altitude here is elv, not orthoHeight.
     */
    fun toPosition(): LatLngAlt {
        return LatLngAlt(lat, lon, elv)
    }
}
