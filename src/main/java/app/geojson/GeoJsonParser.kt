/*
 * Reads a GeoJSON file named by an ExternalLayer and turns each Feature into a GeoFeature
 * collected in features. The constructor loads the whole file, parses it into a JSONObject and
 * hands it to parseObject. parseObject recurses through FeatureCollections and maps each geometry
 * type onto Point, PointGeometry, LineString or Polygon2. Any exception stops the parse and adds
 * one message to errors, but features already added are kept, so callers should check both lists
 * after construction.
 */
package app.geojson

import app.data.model.ExternalLayer
import app.geometry.Geometry
import app.geometry.LineString
import app.geometry.Point
import app.geometry.PointGeometry
import app.geometry.Polygon2
import app.gnss.AppUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Locale
import org.json.JSONObject

class GeoJsonParser(val layer: ExternalLayer) {

    /**
     * Filled in document order by parseObject. If a feature fails, the features parsed before it
     * stay in place.
     */
    val features = ArrayList<GeoFeature>()
    val helper = AppUtils
    /**
     * Gets at most one entry, the generic parse message, because the single catch in init ends the
     * parse.
     */
    val errors = ArrayList<String>()

    init {
        try {
            val geoJsonString = try {
                val f = File(layer.fullPath)
                val uint8Array = FileInputStream(f)
                // The buffer is sized from the file length and filled by one read call, then
                // decoded with the platform's default charset.
                val d = ByteArray(f.length().toInt())
                uint8Array.read(d)
                uint8Array.close()
                String(d)
            } catch (_: FileNotFoundException) {
                ""
            }
            val jsonObject = JSONObject(geoJsonString)

            parseObject(jsonObject)
        } catch (_: Exception) {
            errors.add("Failed to parse JSON!")
        }
    }

    fun parseObject(jsonObject: JSONObject?) {
        if (jsonObject == null) return
        // Only FeatureCollection and Feature are handled. A bare geometry object or any other type
        // at this level adds nothing and raises no error, while a missing type key throws.
        val type = jsonObject.getString("type").lowercase(Locale.getDefault())
        if (type == "featurecollection") {
            // is a feature collection
            val features = jsonObject.getJSONArray("features")
            // Each entry is parsed as its own object, so a nested FeatureCollection would also be
            // expanded.
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)
                parseObject(feature)
            }
        } else if (type == "feature") {
            val geometry = jsonObject.getJSONObject("geometry")
            // A missing or null properties member makes getJSONObject throw, which aborts the
            // whole parse, not just this feature.
            val properties = jsonObject.getJSONObject("properties")
            var geo: Geometry? = null
            // Geometry types are matched case-insensitively. GeometryCollection and unknown types
            // leave geo null, so the feature is dropped silently.
            when (geometry.getString("type").lowercase()) {
                "point" -> {
                    if (geometry.getString("type").lowercase() == "point") {
                        val g = Point()
                        geo = g
                        val geoPoint = geometry.getJSONArray("coordinates")
                        // Positions are read as x = first value and y = second. z is taken only
                        // when exactly three values exist, so [85.3, 27.7, 1300] gives z 1300,
                        // while [85.3, 27.7] or a four-value position gives 0.0.
                        g.x = geoPoint.getDouble(0)
                        g.y = geoPoint.getDouble(1)
                        g.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                    } else throw Exception("Invalid JSON Object")
                }

                "linestring" -> {
                    if (geometry.getString("type").lowercase() == "linestring") {
                        val coordinates = geometry.getJSONArray("coordinates")
                        val temp = ArrayList<Point>()
                        for (i in 0 until coordinates.length()) {
                            val geoPoint = coordinates.getJSONArray(i)
                            val point = Point()
                            point.x = geoPoint.getDouble(0)
                            point.y = geoPoint.getDouble(1)
                            point.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                            temp.add(point)
                        }
                        val g = LineString()
                        geo = g
                        // A LineString feature becomes a LineString with a single part.
                        g.parts.add(temp)
                    } else throw Exception("Invalid JSON Object")
                }

                "polygon" -> {
                    if (geometry.getString("type").lowercase() == "polygon") {
                        val g = Polygon2()
                        geo = g
                        val coordinates = geometry.getJSONArray("coordinates")
                        // Rings are read in order. No closure or minimum point count is checked.
                        for (i in 0 until coordinates.length()) {
                            val temp = ArrayList<Point>()
                            val geoRings = coordinates.getJSONArray(i)
                            for (j in 0 until geoRings.length()) {
                                val geoPoint = geoRings.getJSONArray(j)
                                val point = Point()
                                point.x = geoPoint.getDouble(0)
                                point.y = geoPoint.getDouble(1)
                                point.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                                temp.add(point)
                            }
                            // The first ring is the exterior and goes to rings. Every later ring
                            // becomes a hole.
                            if (i == 0) g.rings.add(temp)
                            else g.holes.add(temp)
                        }
                    } else throw Exception("Invalid JSON Object")
                }

                "multipoint" -> {
                    if (geometry.getString("type").lowercase() == "multipoint") {
                        val temp = ArrayList<Point>()
                        val coordinates = geometry.getJSONArray("coordinates")
                        for (i in 0 until coordinates.length()) {
                            val point = Point()
                            val geoPoint = coordinates.getJSONArray(i)
                            point.x = geoPoint.getDouble(0)
                            point.y = geoPoint.getDouble(1)
                            point.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                            temp.add(point)
                        }
                        // All positions go into one PointGeometry rather than into separate Point
                        // features.
                        geo = PointGeometry(temp)
                    } else throw Exception("Invalid JSON Object")
                }

                "multilinestring" -> {
                    if (geometry.getString("type").lowercase() == "multilinestring") {
                        val coordinates = geometry.getJSONArray("coordinates")
                        // Each member line becomes one part of a single LineString, so a
                        // MultiLineString stays one feature.
                        val g = LineString()
                        geo = g
                        for (i in 0 until coordinates.length()) {
                            val temp = ArrayList<Point>()
                            val geoRings = coordinates.getJSONArray(i)
                            for (j in 0 until geoRings.length()) {
                                val geoPoint = geoRings.getJSONArray(j)
                                val point = Point()
                                point.x = geoPoint.getDouble(0)
                                point.y = geoPoint.getDouble(1)
                                point.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                                temp.add(point)
                            }
                            g.parts.add(temp)
                        }
                    } else throw Exception("Invalid JSON Object")
                }

                "multipolygon" -> {
                    if (geometry.getString("type").lowercase() == "multipolygon") {
                        val coordinates = geometry.getJSONArray("coordinates")
                        val g = Polygon2()
                        geo = g
                        for (i in 0 until coordinates.length()) {
                            val temp = ArrayList<Point>()
                            val temp2 = ArrayList<ArrayList<Point>>()
                            val geoRings = coordinates.getJSONArray(i)
                            for (j in 0 until geoRings.length()) {
                                val temp3 = ArrayList<Point>()
                                val geoPoints = geoRings.getJSONArray(j)
                                for (k in 0 until geoPoints.length()) {
                                    val geoPoint = geoPoints.getJSONArray(k)
                                    val point = Point()
                                    point.x = geoPoint.getDouble(0)
                                    point.y = geoPoint.getDouble(1)
                                    point.z = if (geoPoint.length() == 3) geoPoint.getDouble(2) else 0.0
                                    temp3.add(point)
                                }
                                // The first ring of each member polygon is its exterior. Its later
                                // rings are collected as holes.
                                if (j == 0) temp.addAll(temp3)
                                else temp2.add(temp3)
                            }
                            g.rings.add(temp)
                            // Every polygon's holes join one shared list, so which hole belongs to
                            // which outer ring is lost. Example: [[A, h1], [B]] gives rings [A,
                            // B] and holes [h1]. A polygon with no rings adds an empty outer list.
                            g.holes.addAll(temp2)
                        }
                    } else throw Exception("Invalid JSON Object")
                }

                else -> {}
            }
            // Only features whose geometry type was recognised reach the list.
            if (geo != null) features.add(GeoFeature(geo, properties))
        }
    }
}
