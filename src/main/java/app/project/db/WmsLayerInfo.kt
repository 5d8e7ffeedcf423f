/*
 * Describes one named WMS layer and picks the EPSG code used to request it.
 */
package app.project.db

import crs.ProjectionUtils
import mil.nga.proj.ProjectionFactory

data class WmsLayerInfo(
    val layerName: String,
    val WmsVersion: String,
    val LayerTitle: String,
    val Projections: ArrayList<String>,
    val Format: String
) {
    /**
     * Returns 4326 when it is listed or the list is empty. Otherwise it returns the first entry
     * whose trailing number builds a projection that survives the test transform, then 6706 if
     * listed, else -1. Example: ["EPSG:3857"] gives 3857 when that projection works.
     */
    fun findSrid(): Int {
        if (Projections.contains("EPSG:4326") || Projections.isEmpty())
            return 4326
        for (crs in Projections) {
            try {
                val crsArr = crs.split(":")
                if (crsArr.isNotEmpty()) {
                    // A non-numeric suffix makes toInt throw; the outer catch then moves on to the
                    // next entry.
                    val srid = crsArr.last().toInt()
                    try {
                        val toProjection = ProjectionFactory.getProjection(srid.toLong())!!
                        // A test transformation; an unusable projection throws here
                        ProjectionUtils.transformPoints(
                            toProjection,
                            ProjectionUtils.WGS84,
                            doubleArrayOf(27.0, 85.0)
                        )
                        return srid
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (Projections.contains("EPSG:6706"))
            return 6706
        else
            return -1
    }
}
