/*
 * Each call writes two rows to the open project: a new feature in the layer, then one TrackPoint
 * holding its position. uuid and title are read on every call, so set them first; otherwise an
 * empty layer id and time 0 are stored.
 */
package app.layers

import android.content.ContentValues
import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.data.model.TrackPoint
import app.files.GeoidManager
import java.util.UUID

/**
 * Adds imported points to the point layer named by uuid, each as a feature named by its label.
 * title is the import time, stored as the time of every point added.
 */
class LoadingProgress {
    var uuid: String = ""
    var title: Long = 0L

    /**
     * With useGeoid the elevation is orthometric and the ellipsoidal height comes from the geoid;
     * otherwise it is ellipsoidal and the orthometric height comes from the geoid.
     */
    fun addPoint(lat: Double, lon: Double, elv: Double, label: String, useGeoid: Boolean) {
        val db = LoadingDialogs.openProject.requireValue()
        // Each point gets a fresh random uuid, so two points with the same label stay separate
        // features.
        val fid = UUID.randomUUID().toString()
        db.insertReplace("features", ContentValues().apply {
            put("uuid", fid)
            put("layer_id", uuid)
            put("name", label)
            put("remarks", "")
        })
        // Both heights are always stored: whichever height elv holds, the other is derived from
        // the same geoid model.
        val geoid = GeoidManager.geoidModel
        // The feature gets just this one point, at seq 0.
        TrackPoint(
            uuid = UUID.randomUUID().toString(),
            fid = fid,
            seq = 0,
            lat = lat,
            lon = lon,
            elv = if (useGeoid) geoid.toEllipsoidal(lat, lon, elv) else elv,
            orthoHeight = if (useGeoid) elv else geoid.toOrthometric(lat, lon, elv),
            time = title,
            startTime = title
        ).save(db)
    }
}
