/*
 * A photo's uuid, its displayed number and its Web Mercator position.
 */
package app.map.overlay

import app.geo2.Vec2

data class PhotoMarker(val uuid: String, val ptNum: Long, val pos: Vec2)
