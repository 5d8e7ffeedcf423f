/*
 * Pairs a track with its points; length() measures the open path through them geodesically.
 */
package app.export

import app.data.model.Track
import app.data.model.TrackPoint
import geodesy.GeodesicUtils

data class MapTrack(
    val track: Track,
    val points: ArrayList<TrackPoint>
){

    fun length() : Double {
        return GeodesicUtils.pathLength(points.map { pt -> pt.toLatLng() })
    }

}
