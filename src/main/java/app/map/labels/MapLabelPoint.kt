/*
 * Location and rotation in degrees for one label, as LabelPlacer produces.
 */
package app.map.labels

import app.geo2.Vec2

data class MapLabelPoint(
    val location: Vec2,
    val rotation: Double
)
