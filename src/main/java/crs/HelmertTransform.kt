package crs

import app.geo2.Vec3
import app.map.MultiRoleHandler

/**
 * 7-parameter Helmert (Bursa-Wolf) datum transformation.
 *
 * Transforms coordinates between an ECEF frame (WGS84) and another
 * regional ellipsoid frame, using translation, rotation, and scale change.
 *
 * Used in: CustomTM and Nepal MUTM.
 *
 * The forward transformation ("apply") converts FROM regional ECEF TO WGS84.
 * The inverse ("invert") converts FROM WGS84 TO regional ECEF.
 */
class HelmertTransform(
    tx: Double, ty: Double, tz: Double,
    rx: Double, ry: Double, rz: Double,
    val scalePpm: Double,
) {
    val translation = Vec3(tx, ty, tz)
    val rotation = MultiRoleHandler(rx, ry, rz)

    /** Forward: regional ECEF → WGS84 ECEF */
    fun apply(ecef: Vec3): Vec3 {
        // Parts per million become a factor here: 2.5 ppm gives 1.0000025.
        val scale = scalePpm * 1e-6 + 1
        val rotated = MultiRoleHandler.rotate(rotation.target as DoubleArray, ecef)
        val scaled = Vec3(rotated.x * scale, rotated.y * scale, rotated.z * scale)
        // Translation is added after rotating and scaling.
        return translation + scaled
    }

    /** Inverse: WGS84 ECEF → regional ECEF */
    fun invert(ecef: Vec3): Vec3 {
        // This undoes apply in reverse order: subtract the translation, rotate with store rather
        // than target, then divide by the scale.
        val shifted = ecef - translation
        val unrotated = MultiRoleHandler.rotate(rotation.store as DoubleArray, shifted)
        val inverseScale = 1 / (scalePpm * 1e-6 + 1)
        return Vec3(unrotated.x * inverseScale, unrotated.y * inverseScale, unrotated.z * inverseScale)
    }
}
