/*
 * Converts each feature's shape into point markers, Mercator polylines and polygons, and label
 * positions, then computes per-feature and overall bounds used to draw tiles and answer nearby
 * searches. `build` must run before `draw` or `findNearby`, because both read the per-feature
 * `labelStyle` bounds and the overlay `bounds` that it fills. `refresh` reloads every table's
 * styles first, then rebuilds and clears cached styles. A non-empty `polygons` list stops `build`
 * at once and leaves `bounds` as it was.
 */
package app.overlay

import android.graphics.Canvas
import android.util.Log
import app.callbacks.Prefs
import app.callbacks.TrackRefreshCoroutine
import app.data.model.ExternalLayer
import app.db.GeometryType
import app.feature.BitWriter
import app.feature.DrawableOverlay
import app.feature.MapTile
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.geo2.LatLngAlt
import app.geo2.Vec2
import app.geometry.LineString
import app.geometry.Point
import app.geometry.PointGeometry
import app.geometry.Polygon2
import app.gnss.AppUtils
import app.map.labels.LabelPlacer
import app.map2.MapPolygon
import app.map2.MapPolyline
import com.google.android.gms.maps.model.LatLng
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeomOverlay(
    val layer: ExternalLayer,
    val tables: ArrayList<LayerTableStyles>,
) : DrawableOverlay {
    /**
     * Source features; `build` gives each one its own derived points, lines, polygons and label
     * positions.
     */
    val features = ArrayList<OverlayLayer>()
    // Errors of this layer; while any are present nothing is built
    val polygons = ArrayList<Any>()
    /**
     * Visibility and z-index start from the layer's own values and can later be changed by the
     * setters.
     */
    private var visible: Boolean = layer.active
    var bounds = GeoBounds()
    private var zIndex: Int = layer.zIndex
    /**
     * Clears each feature's derived lists and cached style, refreshes its info text, then fills
     * the lists according to the shape's runtime type; a shape of any other type adds no
     * coordinates to its bounds.
     */
    fun build() {
        if (polygons.isNotEmpty()) {
            Log.e("GenMapGeom", "${layer.uuid} layer has error")
            return
        }
        for (layer in features) {
            layer.updateInfoText()
            val points = layer.points;
            points.clear()
            val lines = layer.lines;
            lines.clear();
            val polygons = layer.polygons;
            polygons.clear();
            layer.geometries.clear()
            layer.cachedStyle = null
            val shape = layer.shape;
            if (shape is Point) {
                layer.geometryType = GeometryType.Point
                // Single points and multi-point shapes both become point features, one
                // OverlayFeature per coordinate.
                points.add(OverlayFeature(layer, shape.toLatLngAlt()))
            } else if (shape is PointGeometry) {
                layer.geometryType = GeometryType.Point
                for (p in shape.points) {
                    points.add(OverlayFeature(layer, p.toLatLngAlt()));
                }
            } else if (shape is LineString) {
                layer.geometryType = GeometryType.Line
                for (line in shape.parts) {
                    val path = ArrayList<Vec2>(line.size);
                    for (pt in line) {
                        // Shape coordinates keep longitude in x and latitude in y, so they are
                        // swapped into LatLng(lat, lng) before projecting.
                        val latLng = LatLng(pt.y, pt.x)
                        path.add(GeoUtils.latLngToMercator(latLng))
                    }
                    // Each part is simplified in projected units with tolerance 0.01 before it
                    // becomes a polyline.
                    val simplified = GeoUtils.simplifyLine(ArrayList(path), 0.01)
                    lines.add(MapPolyline(simplified, true))
                }
            } else if (shape is Polygon2) {
                layer.geometryType = GeometryType.Polygon
                val outerRings = ArrayList<ArrayList<Vec2>>();
                val innerRings = ArrayList<ArrayList<Vec2>>();
                // Outer rings are first converted to LatLngAlt and then projected in a second
                // pass; holes follow the same two steps into innerRings.
                val rawRings = ArrayList<ArrayList<LatLngAlt>>();
                for (ring in shape.rings) {
                    val pts = ArrayList<LatLngAlt>()
                    for (item in ring) {
                        pts.add(item.toLatLngAlt())
                    }
                    rawRings.add(pts)
                }
                for (ring in rawRings) {
                    val outer = ArrayList<Vec2>(ring.size);
                    for (pt in ring) {
                        outer.add(GeoUtils.latLonToMercator(pt.lat, pt.lng));
                    }
                    outerRings.add(ArrayList(outer))
                }
                val holeRings = ArrayList<ArrayList<LatLngAlt>>()
                for (ring in shape.holes) {
                    val pts = ArrayList<LatLngAlt>()
                    for (item in ring) {
                        pts.add(item.toLatLngAlt())
                    }
                    holeRings.add(pts)
                }
                for (ring in holeRings) {
                    val inner = ArrayList<Vec2>(ring.size);
                    for (pt in ring) {
                        inner.add(GeoUtils.latLonToMercator(pt.lat, pt.lng));
                    }
                    innerRings.add(ArrayList(inner));
                }
                // One MapPolygon per shape, holding all outer rings together with all holes.
                polygons.add(MapPolygon(outerRings, innerRings, true));
            }
            // The bounds are reset, then grown by every point, line vertex, ring vertex and hole
            // vertex, so they span everything built above.
            layer.labelStyle = GeoBounds()
            for (p3 in points) {
                val point = p3.shape;
                val style: GeoBounds = layer.labelStyle;
                style.minX = min(point.x, style.minX)
                style.minY = min(point.y, style.minY)
                style.maxX = max(point.x, style.maxX)
                style.maxY = max(point.y, style.maxY)
            }
            for (l in lines) {
                for (pointx in l.points) {
                    layer.labelStyle.extendPoint(pointx);
                }
            }
            for (pr in polygons) {
                for (ro in pr.rings) {
                    for (p in ro) {
                        layer.labelStyle.extendPoint(p);
                    }
                }
                for (ri in pr.holes) {
                    for (p in ri) {
                        layer.labelStyle.extendPoint(p);
                    }
                }
            }
            // Label positions from every line and every polygon are gathered here for `draw`.
            layer.geometries = ArrayList()
            val labelPlacer = LabelPlacer
            for (l in lines) {
                layer.geometries.addAll(
                    with(labelPlacer) { ArrayList(l.points).labelPointsAlongLine() }
                )
            }
            for (pr in polygons) {
                layer.geometries.addAll(labelPlacer.polygonLabelPoints(pr))
            }
        }
        if (polygons.isNotEmpty()) {
            return
        }
        // The overall bounds are the union of the valid feature bounds; a feature with invalid
        // bounds is logged and left out.
        var union = GeoBounds()
        for (layer in features) {
            if (layer.labelStyle.isValid()) {
                union.extend(layer.labelStyle)
            } else {
                Log.e("GenMapGeom", "${this.layer.uuid} invalid feature bounds")
            }
        }
        bounds = union
    }

    suspend fun rebuildAsync() {
        // Runs a TrackRefreshCoroutine for this overlay on the Default dispatcher and suspends
        // until its run returns.
        withContext(Dispatchers.Default) { TrackRefreshCoroutine(this@GeomOverlay, 1).run() }
    }

    fun refresh() {
        // Styles must be reloaded before `build`, so that feature styles resolved afterwards see
        // the new table contents.
        for (table in tables) {
            table.loadStyles()
        }
        build()
        for (feature in features) {
            feature.cachedStyle = null
        }
    }

    override fun getName(): String {
        return layer.uuid
    }

    /**
     * Returns the error list itself rather than a copy.
     */
    override fun getItems(): ArrayList<Any> {
        return polygons
    }

    override fun getStyle(): GeoBounds {
        return bounds
    }

    override fun getZIndex(): Int {
        return zIndex
    }

    /**
     * For each feature, draws polygon areas, then lines, then markers, then labels. Only features
     * whose bounds overlap the padded tile and whose binding is enabled are drawn.
     */
    override fun draw(canvas: Canvas, tile: MapTile) {
        val paddedBounds = tile.paddedBounds
        if (!visible) {
            return
        }
        if (!paddedBounds.overlaps(bounds)) {
            return
        }
        val activeFeatures = ArrayList<OverlayLayer>();
        for (layer in features) {
            if (paddedBounds.overlaps(layer.labelStyle) && layer.findBinding().enabled) {
                activeFeatures.add(layer);
            }
        }
        if (activeFeatures.isEmpty()) {
            return
        }
        val sharedPreferences = Prefs.prefs
        // The marker limit depends on the total feature count, not on the active ones. For
        // example, 1999 features give 12 and 2000 give 16.
        val maxMarkers = if (features.size < 2000) 12 else 16
        // One writer is shared by all markers in this tile, and the 32-size BitWriter is shared by
        // all labels.
        val writer = BitWriter()
        val labelPlacer = BitWriter(32)
        for (layer in activeFeatures) {
            val cachedStyle = layer.getCachedStyle();
            // Text size is 8 times the label size scale times the graphics quality scale; for
            // example, scales 1.5 and 2 give 24.
            cachedStyle.textPaint.setTextSize((8.0f * Prefs.getLabelSizeScale()) * Prefs.getGraphicsQualityScale());
            for (polygonArea in layer.polygons) {
                AppUtils.drawPolygonArea(polygonArea, canvas, tile, cachedStyle);
            }
            for (polyline in layer.lines) {
                AppUtils.drawPolygons(polyline, canvas, tile, cachedStyle);
            }
            for (marker in layer.points) {
                AppUtils.drawMarker(marker, canvas, tile, writer, maxMarkers);
            }
            for (point in layer.geometries) {
                AppUtils.drawLabel(canvas, tile, point, layer.infoText, cachedStyle, labelPlacer);
            }
        }
    }

    /**
     * Checks only features whose bounds overlap a box around the projected location and adds a
     * marker for each one whose nearest distance is strictly below radius. When no nearest point
     * is returned, the query point itself is used.
     */
    override fun findNearby(location: LatLng, radius: Double): ArrayList<Any> {
        val points = ArrayList<Any>()
        val currentPoint = GeoUtils.latLngToMercator(location)
        val searchBounds = GeoBounds(currentPoint, radius)
        for (layer in features) {
            if (layer.labelStyle.overlaps(searchBounds)) {
                val nearest = layer.findNearest(currentPoint)
                if (nearest.first < radius) {
                    val point = nearest.second ?: currentPoint
                    points.add(layer.buildMarker(GeoUtils.mercatorToLatLng(point), nearest.first))
                }
            }
        }
        return points
    }

    override fun setZIndex(value: Int) {
        this.zIndex = value;
    }

    override fun setVisible(value: Boolean) {
        this.visible = value;
    }
}
