/*
 * Stateless, so one instance can serve every caller.
 */
package app.files

/**
 * The "no geoid" model, used while no geoid file is selected. Like GeoidGrid's no-data case it
 * gives 0.0 for every value, the height the code reads as "not known"; the receiver's own
 * geoid height is used instead.
 */
class NoGeoidModel : GeoidModel {
    override fun getName(): String = "None"

    override fun undulationAt(lat: Double, lon: Double): Double = 0.0

    /**
     * Both conversions ignore the given height and return 0.0, the same not-known value as
     * undulationAt, rather than passing the height through.
     */
    override fun toEllipsoidal(lat: Double, lon: Double, height: Double): Double = 0.0

    override fun toOrthometric(lat: Double, lon: Double, height: Double): Double = 0.0
}
