/*
 * Writes one point row to the open project, either as the first vertex of a new feature or as the
 * next vertex of an existing feature, then reloads the layer so the map shows it. The uuid and
 * startTime fields are filled on the first applyToMap call and kept after that, so a repeated call
 * reuses them.
 */
package app.edit

import app.callbacks.requireValue
import android.content.ContentValues
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.TrackPoint
import app.db.ProjectDatabase
import app.files.GeoidManager
import app.geo.GeoUtils
import app.map4.MapViewModel
import com.google.android.gms.maps.model.LatLng
import java.util.UUID
import np.com.softwel.swmaps.R

/**
 * Point feature creation.
 *
 * Mode 0 adds a new point feature to the layer.
 * Mode 1 appends one vertex to an existing feature.
 */
class PointAddAction(
    val layerId: String,
    val point: LatLng,
    val snapDistance: Double = 0.0,
    val snapId: String = "",
    val mode: Int

) : MapEditAction {

    /**
     * Empty until the first applyToMap. In mode 0 it becomes the new feature's uuid; in other
     * modes it becomes the new point's uuid.
     */
    var uuid: String = ""
    var startTime : Long = 0

    /**
     * Only mode 0 gives the point message; every other value, not just 1, gives the vertex
     * message.
     */
    override fun getMessageRes(): Int {
        return when(mode) {
            0 -> R.string.point_feature_added
            else -> R.string.vertex_added
        }
    }

    override fun applyToMap(map: MapViewModel): Boolean  {

        if (mode == 0){

            if (uuid.isBlank()) uuid = UUID.randomUUID().toString()

            if (startTime == 0L )
                startTime = System.currentTimeMillis()

            // snapDistance is also stored as the point's elevation. A nonzero value is converted
            // to an orthometric height with the geoid model; zero leaves that height at 0.0.
            val geoid =
                if (snapDistance != 0.0)
                    GeoidManager.geoidModel.toOrthometric(
                        point.latitude,
                        point.longitude,
                        snapDistance.toDouble()
                    )
                else 0.0

            val db =
                LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase

            // Since uuid is kept between calls, a repeated call writes the feature row under the
            // same uuid again.
            db.insertReplace("features", ContentValues().apply {
                put("uuid", uuid)
                put("layer_id", layerId)
                put("name", "")
                put("remarks", "")
            })

            // The point gets a new random uuid on each call and seq 0 as the feature's only
            // vertex.
            TrackPoint(
                uuid = UUID.randomUUID().toString(),
                fid = uuid,
                seq = 0,
                lat = point.latitude,
                lon = point.longitude,
                elv = snapDistance,
                orthoHeight = geoid,
                time = startTime,
                startTime = startTime,
                snapId = snapId
            ).save(
                LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            )

            // The layer is redrawn only after both rows are written.
            map.layerManager.reloadLayer(layerId)
            return true

        }else {

            // Here layerId goes to loadFeature and becomes the point's fid, so it has to name a
            // feature. If nothing loads, nothing is written and false is returned.
            val feature = GeoUtils.loadFeature(GeoUtils.currentProject(), layerId) ?: return false

            if (uuid.isBlank()) uuid = UUID.randomUUID().toString()
            if (startTime == 0L) startTime = System.currentTimeMillis()

            val snapResult = ProjectHelper.getSnapResult(snapId, point, snapDistance)

            // The vertex follows the highest existing seq; for example, a max seq of 4 gives seq
            // 5.
            val seq = feature.getMaxSeq(GeoUtils.currentProject()) + 1
            val p = TrackPoint(
                uuid = uuid,
                fid = layerId,
                seq = seq,
                lat = point.latitude,
                lon = point.longitude,
                elv = snapResult.first,
                orthoHeight = snapResult.second,
                time = startTime,
                startTime = startTime,
                snapId = snapId
            )
            p.save(GeoUtils.currentProject())
            // The reload uses the feature's own layerId, not the id passed to this action.
            map.layerManager.reloadLayer(feature.layerId)
            return true
        }

    }

}
