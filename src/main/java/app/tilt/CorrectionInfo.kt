/*
 * Holds one tilt-compensated fix as a timestamp, a validity flag and ten numeric slots. The named
 * getters are fixed aliases over slots 2 to 9, so they always reflect whatever was last written to
 * those slots. Slots 1 and 10 have no named reader here.
 */
package app.tilt

/**
 * One tilt-compensated position from a Unicore SLANTAPA record (MultiRoleHandler.parseApRecord
 * fills value2..value9 from the record's fields 4..11). The named members read those values.
 */
class CorrectionInfo {
    var timestamp: Long = 0L
    var valid = false
    var value1 = 0.0
    var value2 = 0.0
    var value3 = 0.0
    var value4 = 0.0
    var value5 = 0.0
    var value6 = 0.0
    var value7 = 0.0
    var value8 = 0.0
    var value9 = 0.0
    var value10 = 0.0

    val latitude: Double get() = value2
    val longitude: Double get() = value3
    /** Ellipsoidal height of the pole tip. */
    val height: Double get() = value4
    /**
     * Reads the same slot as height, so the two always return equal values.
     */
    val elevation: Double get() = value4
    val latitudeError: Double get() = value5
    val longitudeError: Double get() = value6
    val heightError: Double get() = value7
    val slantAzimuth: Double get() = value8
    val slantElevation: Double get() = value9
    /** Direction of the tilt, as drawn by TiltBubbleView. */
    val bearing: Double get() = slantAzimuth
    /** Tilt of the pole in degrees, as drawn by TiltBubbleView. */
    val tiltAngle: Double get() = slantElevation
}
