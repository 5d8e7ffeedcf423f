/*
 * Holds one WGS84 geographic projection, loaded from EPSG 4326 when the object is first used, and
 * helpers that run x,y pairs through a transformation from one projection to another.
 */
package crs

import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import kotlin.math.abs

/**
 * Shared projection loading and transformation utilities.
 */
object ProjectionUtils {

    private val _wgs84 = ProjectionFactory.getProjection("EPSG:4326")
    val WGS84: Projection get() = _wgs84

    /**
     * Tests whether transforming a set of test points from [proj1] to WGS84
     * leaves them unchanged to within 1e-8.
     */
    fun isRoundTrip(proj1: Projection): Boolean {
        // Any coordinate that differs by more than 1e-8, or any exception, gives false; the
        // exception's stack trace is printed first.
        return try {
            val testPoints = doubleArrayOf(85.0, 27.0, 130.0, 45.0, -50.0, -40.0)
            val backPoints = transformPoints(proj1, WGS84, testPoints)
            for (i in testPoints.indices) {
                if (abs(testPoints[i] - backPoints[i]) > 1e-8) return false
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * pts holds x,y pairs. An empty array gives an empty result, and an odd length throws on the
     * last pts[i + 1] read.
     */
    fun transformPoints(proj1: Projection, proj2: Projection, pts: DoubleArray): DoubleArray {
        val transformation = proj1.getTransformation(proj2)
        val result = mutableListOf<Double>()
        for (i in 0 until pts.size step 2) {
            val pt = transformation.transform(pts[i], pts[i + 1])
            result.add(pt[0]); result.add(pt[1])
        }
        return result.toDoubleArray()
    }
}
