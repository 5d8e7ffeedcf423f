package app.edit

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.TrackPoint
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.map4.MapViewModel
import com.google.android.gms.maps.model.LatLng
import java.util.UUID
import np.com.softwel.swmaps.R

/**
 * Inserts a vertex into a feature on the segment nearest to the given point.
 */
class VertexInsertAction(
    val point: LatLng,
    val featureId: String,
    val snapId: String


) : MapEditAction {

    var uuid: String = ""
    var startTime : Long = 0

    override fun getMessageRes(): Int {
        return R.string.vertex_added
    }

    override fun applyToMap(map: MapViewModel): Boolean  {

        if (uuid.isBlank()) uuid = UUID.randomUUID().toString()

            if (startTime == 0L )
                startTime = System.currentTimeMillis()


        val db =
            LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase

        // A missing feature or a feature with no points returns false before anything is written.
        val feature = GeoUtils.loadFeature(db, featureId)?: return false
        val points = GeoUtils.loadPointsForFeature(db, featureId)
        if (points.isEmpty()) return false

        val linePoints = points.map { GeoUtils.latLngToMercator(it.toLatLng()) }

        val currentPosition = GeoUtils.latLngToMercator(point)

        // The search starts at the first vertex with bestInsertAfter -1, so a point nearest the
        // start gets insertSeq 0, ahead of the first vertex.
        var closest = linePoints.first()
        var bestDistance = (currentPosition - closest).length()
        var bestInsertAfter = -1
        val snapResult = ProjectHelper.getSnapResult(snapId, point, 0.0)


        // Each segment a-b is tested with the point projected onto it and clamped to its ends.
        for (i in 1 until linePoints.size ) {
            val a = linePoints[i - 1]
            val b = linePoints[i]
            val direction = (b - a).normalized()
            var toCurrentPosition = currentPosition - a
            val projectionLength = toCurrentPosition.dot(direction)
            val projection =
                when {
                    projectionLength < 0.0 -> a
                    projectionLength > (b - a).length() -> b
                    else -> a + direction.scaled(projectionLength)
                }
            val distance = (projection - currentPosition).length()
            // Strict less-than means the earlier segment wins a tie.
            if (distance < bestDistance) {
                bestDistance = distance
                bestInsertAfter = i - 1
                closest = projection
            }
        }

        // If the closest point is the last vertex, append after it.
        val insertAfter =
            if ((closest - linePoints.last()).length() < 0.001) {
                linePoints.size - 1
            } else {
                bestInsertAfter
            }

        // Converts a list index to a seq (seqs start at 0). For example, the nearest segment after
        // index 2 gives seq 3, and the last vertex of 5 points gives seq 5.
        val insertSeq = insertAfter + 1

        val p = TrackPoint(
            uuid = uuid,
            fid = feature.uuid,
            seq = insertSeq,
            lat = point.latitude,
            lon = point.longitude,
            elv = snapResult.first,
            orthoHeight = snapResult.second,
            time = startTime,
            startTime = startTime,
            snapId = snapId
        )

        var saved = false
        if (p.fid == feature.uuid) {
            db.beginTransaction()
            try {
                // Later vertices are shifted up before the save so the new seq is free. The
                // transaction makes the shift and the insert land together or not at all.
                db.execute("UPDATE points SET seq=seq+1 WHERE fid=? AND seq >= ?", arrayOf(feature.uuid, p.seq))
                p.save(db)
                db.setTransactionSuccessful()
                saved = true
            } catch (e: Exception){
                e.printStackTrace()
            }finally {
                db.endTransaction()
            }
        }

        // The layer is redrawn even when the save failed; the return value reports the outcome.
        map.layerManager.reloadLayer(feature.layerId)


        return saved

    }

}
