/*
 * NONE means no measuring tool is active. LENGTH and AREA each select one.
 */
package app.measure

/** Active measuring tool. */
enum class MeasureMode {
    NONE,
    LENGTH,
    AREA,
}
