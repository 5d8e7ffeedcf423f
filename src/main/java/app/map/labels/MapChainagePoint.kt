/*
 * Holds a location, rotation and chainage; equality compares all three.
 */
package app.map.labels

import app.geo2.Vec2

data class MapChainagePoint(
    val location: Vec2,
    val rotation: Double,
    val chainage: Double
)
