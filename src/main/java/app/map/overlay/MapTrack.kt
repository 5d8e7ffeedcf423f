/*
 * Bundles everything needed to draw one track: the polyline, its geographic bounds, the source
 * track and its vertices, the chainage points and the two paints. Only color can be changed after
 * construction.
 */
package app.map.overlay

import android.graphics.Paint
import app.data.model.Track
import app.data.model.TrackPoint
import app.geo2.GeoBounds
import app.map.labels.MapChainagePoint
import app.map2.MapPolyline

data class MapTrack(
    var color: Int,
    val line: MapPolyline,
    val bounds: GeoBounds,
    val track: Track,
    val vertices: ArrayList<TrackPoint>,
    val chainagePoints: ArrayList<MapChainagePoint>,
    val trackPaint: Paint,
    val chainagePaint: Paint
)
