/*
 * Every transform carries its inverse, so concat builds both products and pixels can be mapped
 * back to the world without inverting a matrix.
 */
package app.map3

import app.geo2.Vec2
import app.gnss.AppUtils

/**
 * 3x3 affine matrix of the drawing view (world EPSG:3857 metres to view pixels), row-major, kept
 * together with its inverse. A new transform is the identity.
 */
class AffineTransform {
    val matrix = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
    val inverseMatrix = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)

    /** this × other: other is applied first, then this. The inverse is other⁻¹ × this⁻¹. */
    infix fun concat(other: AffineTransform): AffineTransform {
        val result = AffineTransform()
        // The results are copied into the new object's arrays.
        AppUtils.multiplyMatrix3(matrix, other.matrix).copyInto(result.matrix)
        AppUtils.multiplyMatrix3(other.inverseMatrix, inverseMatrix).copyInto(result.inverseMatrix)
        return result
    }

    fun transform(v: Vec2): Vec2 = mapPoint(matrix, v)

    fun inverseTransform(v: Vec2): Vec2 = mapPoint(inverseMatrix, v)

    /**
     * Uses only the first two rows. For example, with m2 = 5 and the rest identity, (1,1) maps to
     * (6,1).
     */
    private fun mapPoint(m: DoubleArray, v: Vec2): Vec2 =
        Vec2(m[0] * v.x + m[1] * v.y + m[2], m[3] * v.x + m[4] * v.y + m[5])
}
