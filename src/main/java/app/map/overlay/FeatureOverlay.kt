/*
 * Builds the map geometry of one feature from its track points, which are either loaded from the
 * open project or copied from a supplied list. rebuildGeometry converts the points to Web Mercator
 * and recomputes the bounds. It then refills the point, line, polygon and label-point lists
 * according to the geometry type. The label comes from the layer's label field, the remarks
 * placeholder, or an attribute value read from the database or from a preloaded list. Point
 * features get a new label pushed to their markers immediately.
 */
package app.map.overlay

import android.util.Log
import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.TrackPoint
import app.db.GeometryType
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.map.ItemComparator
import app.map.labels.LabelPlacer
import app.map.labels.MapLabelPoint
import app.map2.MapPolygon
import app.map2.MapPolyline
import kotlin.math.abs

class FeatureOverlay @JvmOverloads constructor(
    val layer: TrackLayer,
    val feature: Feature,
    source: ArrayList<TrackPoint>? = null,
) {
    val fid = feature.uuid
    val title = feature.name
    val geometryType = layer.layer.geometryType
    val rowId = feature.rowId

    var coordinates = ArrayList<TrackPoint>()
    var label: String? = null
    val points = ArrayList<PointItem>()
    val lines = ArrayList<MapPolyline>()
    val polygons = ArrayList<MapPolygon>()
    val shapes = ArrayList<MapLabelPoint>()
    var bounds = GeoBounds()

    init {
        // With no source, the points are read from the database. A supplied list is copied and
        // sorted, and sorting is skipped for zero or one point.
        if (source == null) {
            coordinates = GeoUtils.loadPointsForFeature(LoadingDialogs.openProject.requireValue(), fid)
        }
        else {
            coordinates.addAll(source)
            if (coordinates.size > 1) {
                coordinates.sortWith(ItemComparator(10))
            }
        }
        // At this point no geometry exists yet, so only label is set; rebuildGeometry must run
        // before the lists hold anything.
        setLabelField(layer.layer.labelFieldId)
    }

    fun rebuildGeometry() {
        // All four lists are cleared first, so repeated calls replace their contents rather than
        // add to them.
        points.clear()
        lines.clear()
        polygons.clear()
        shapes.clear()
        val boundVecs = ArrayList<Vec2>(coordinates.map { GeoUtils.latLonToMercator(it.lat, it.lon) })
        for (v in boundVecs) {
            // Coordinates beyond the Web Mercator half-extent are only logged; they still go into
            // the bounds and the geometry.
            if (abs(v.x) > 20037508.34278924 || abs(v.y) > 20037508.34278924) {
                Log.e("Bounds","Invalid Feature Coordinate")
            }
        }
        bounds = GeoBounds(boundVecs)
        if (geometryType == GeometryType.Point) {
            // A point feature gets one PointItem built from the overlay itself. Lines and polygons
            // instead get one PointItem per vertex, named by its seq and carrying the current
            // label.
            points.add(PointItem(this))
        }
        else {
            for (c in coordinates) {
                points.add(PointItem(this, c, "${c.seq}", label))
            }
            val labelPlacer = LabelPlacer
            if (geometryType == GeometryType.Line) {
                val pl = MapPolyline(boundVecs, false)
                lines.add(pl)
                shapes.addAll(with(labelPlacer) { ArrayList(boundVecs).labelPointsAlongLine() })
            }
            if (geometryType == GeometryType.Polygon) {
                val pg = MapPolygon(listOf(boundVecs))
                polygons.add(pg)
                shapes.addAll(labelPlacer.polygonLabelPoints(pg))
            }
        }
    }

    fun setLabelField(labelFieldId: String) {
        if (labelFieldId.isBlank()) {
            label = null
        }
        else if (labelFieldId == "[REMARKS]") {
            label = feature.remarks
        }
        else {
            // A missing attribute value gives an empty label, while a blank field id gives null.
            label = GeoUtils.loadAttributeValue(LoadingDialogs.openProject.requireValue(), feature.uuid, labelFieldId)?.value ?: ""
        }
        // Only point markers are relabelled here, and they keep their elevation and number labels.
        // Vertex markers of lines and polygons get the label when rebuildGeometry creates them.
        if (geometryType == GeometryType.Point) {
            points.forEach {
                it.setLabels(it.elevationLabel, label, it.pointNumberLabel)
            }
        }
    }

    fun setLabelFromFields(labelFieldId: String, fields: ArrayList<AttributeValue>) {
        if (labelFieldId.isBlank()) {
            label = null
        }
        else if (labelFieldId == "[REMARKS]") {
            label = feature.remarks
        }
        else {
            // Follows the same rules as setLabelField, but searches an already-loaded list by
            // feature id alone and uses the first match.
            label = fields.find { it.featureId == feature.uuid }?.value ?: ""
        }
        if (geometryType == GeometryType.Point) {
            points.forEach {
                it.setLabels(it.elevationLabel, label, it.pointNumberLabel)
            }
        }
    }
}
