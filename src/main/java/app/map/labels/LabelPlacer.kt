/*
 * Computes evenly spaced label positions and rotations along polylines, and along each ring and
 * hole of a polygon. The spacing aims at roughly 2000 units per gap, and the line's two ends never
 * get a label.
 */
package app.map.labels

import app.geo2.Vec2
import app.map2.MapPolygon

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.floor

object LabelPlacer {


    /**
     * Writes each vertex's cumulative distance into its z, then places labels at multiples of
     * avgGap that are strictly below the total length. Fewer than two vertices, or a total length
     * of zero, yield no labels.
     */
    fun ArrayList<Vec2>.labelPointsAlongLine(): ArrayList<MapLabelPoint> {
        val labels = ArrayList<MapLabelPoint>()
        if (this.size < 2) {
            return labels
        }
        // z holds the cumulative distance along the line
        this[0].z = 0.0
        for (i in 1..<this.size) {
            this[i].z = (this[i] - this[i - 1]).length() + this[i - 1].z
        }
        val totalLength = this.last().z
        val gap = 2000.0
        // iGap is at least 2, so a short line still gets one midpoint label. A length of 500 gives
        // iGap 2 and a label at 250; a length of 9000 gives 4 - 1 + 1 = 4 and labels at 2250, 4500
        // and 6750.
        val iGap = (floor(totalLength / gap).toInt() - 1).coerceAtLeast(1) + 1
        val avgGap = totalLength / iGap
        val distances = mutableListOf<Double>()
        var nearestPointDist = avgGap
        while (nearestPointDist < totalLength) {
            distances.add(nearestPointDist)
            nearestPointDist += avgGap
        }
        // segment search resumes where the previous distance was placed
        var cur = 1
        loop@ for (distance in distances) {
            for (next in cur..<size) {
                if (distance < this[cur - 1].z || distance > this[next].z) {
                    continue
                }
                val segmentLength = this[next].z - this[next - 1].z
                val lrt = (distance - this[next - 1].z) / segmentLength
                if (lrt < 0 || lrt > 1) {
                    cur = next
                    continue
                }
                val vertex = this[next - 1] + (this[next] - this[next - 1]).scaled(lrt)
                val dx = this[next] - this[next - 1]
                // Rotation in degrees. An eastward segment (1,0) gives 180, which the flip turns
                // into 360, while a westward one gives 0, so both read the same way up.
                var hrotation = atan2(dx.x, dx.y) * 180.0 / PI + 90
                if (hrotation in 135.0..315.0) {
                    hrotation += 180.0
                }
                labels.add(MapLabelPoint(vertex, hrotation))
                cur = next
                continue@loop
            }
        }
        return labels
    }

    fun polygonLabelPoints(polygon: MapPolygon): ArrayList<MapLabelPoint> {
        val pointLabels = ArrayList<MapLabelPoint>()
        for (ring in polygon.rings) {
            // ArrayList(ring) copies only references, so the ring's own vertices have their z
            // overwritten.
            val labels = ArrayList(ring).labelPointsAlongLine()
            pointLabels.addAll(labels)
        }
        for (ring in polygon.holes) {
            val labels = ArrayList(ring).labelPointsAlongLine()
            pointLabels.addAll(labels)
        }
        return pointLabels
    }
}
