/*
 * Pairs one parsed geometry with its feature's GeoJSON properties object.
 */
package app.geojson

import app.geometry.Geometry
import org.json.JSONObject

class GeoFeature(
    val geometry: Geometry,
    val properties: JSONObject
)
