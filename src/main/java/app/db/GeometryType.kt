/*
 * Pairs each geometry kind with the text stored in the database and the name shown on screen;
 * reordering changes the ordinals the code depends on.
 */
package app.db

/**
 * Geometry of a feature layer, in the order the code relies on: Point 0, Line 1, Polygon 2.
 * feature_layers.geom_type holds dbValue. AppUtils.findAnchor upper-cases the text it is given
 * before comparing, so legacy rows such as "Point" and a label still match. label is the name
 * shown to the user.
 */
enum class GeometryType(val dbValue: String, val label: String) {
    Point("POINT", "Point"),
    Line("LINE", "Line"),
    Polygon("POLYGON", "Polygon"),
}
