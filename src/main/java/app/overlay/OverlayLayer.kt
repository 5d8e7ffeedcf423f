/*
 * Wraps one geometry of an external overlay together with its drawn points, lines and polygons.
 * Style and info text come from the overlay table whose name equals shape.label. The resolved
 * style is cached in cachedStyle. updateInfoText clears that cache, resolves the style again, and
 * reads the column named by the style's detailText at shape.index. Construction runs
 * updateInfoText, so the table lookup happens as soon as the layer is created.
 */
package app.overlay

import app.context.ProjectHelper
import app.db.GeometryType
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.geometry.Geometry
import app.icons.StyleIconRenderer
import app.map2.MapPolygon
import app.map2.MapPolyline
import app.map.labels.MapLabelPoint
import app.map4.EntityType
import app.map4.ExtAttributeField
import app.map4.MapEntityInfoPointer
import com.google.android.gms.maps.model.LatLng

class OverlayLayer(val extLayer: GeomOverlay, val shape: Geometry) {
    var geometries = arrayListOf<MapLabelPoint>()
    val points = arrayListOf<OverlayFeature>()
    val lines = arrayListOf<MapPolyline>()
    val polygons = arrayListOf<MapPolygon>()
    var infoText:String = ""
    var labelStyle = GeoBounds()
    var geometryType:GeometryType = GeometryType.Point
    internal var cachedStyle:StyleIconRenderer? = null
    init {
        updateInfoText()
    }
    
    
    /**
     * Returns the smallest distance from point to any point, polyline or polygon ring, paired with
     * the nearest location found, or Double.MAX_VALUE and null when there is nothing to test.
     */
    fun findNearest(point:Vec2):Pair<Double, Vec2?>{

        var min = Double.MAX_VALUE
        var pt:Vec2? = null
        for(i in points) {
            val c = i.shape.toVec2()
            val d = c.minus(point).length()
            if(d<min) {
                pt = c
                min = d
            }
        }
        // All polylines
        for (pl in lines) {
            val c = ProjectHelper.nearestPointOnPolyline(point, pl.points)
            if (c.first < min) {
                min = c.first
                pt = c.second
            }
        }
        // All polygons
        for (poly in polygons) {
            // Outer rings and holes are both checked; an empty polygon or an exception from the
            // helper counts as no candidate instead of ending the search.
            val c = try {
                if (poly.rings.isEmpty()) Pair(Double.MAX_VALUE, null)
                else {
                    var c = ProjectHelper.nearestPointOnPolygon(point, poly.rings.first())
                    poly.rings.forEach { ring ->
                        val ce = ProjectHelper.nearestPointOnPolygon(point, ring)
                        if (ce.first < c.first) c = ce
                    }
                    poly.holes.forEach { ring ->
                        val ce = ProjectHelper.nearestPointOnPolygon(point, ring)
                        if (ce.first < c.first) c = ce
                    }
                    c
                }
            }catch (e:Exception) {Pair(Double.MAX_VALUE, null)}
            if (c.first < min) {
                min = c.first
                pt = c.second
            }
        }
        return Pair(min, pt)
    }

    fun buildMarker(position: LatLng, d: Double): MapEntityInfoPointer {
        val grouped = extLayer.layer.name
        val groupedId = extLayer.layer.uuid
        val id = shape.label
        // The title is the layer name, plus the label when it isn't blank, then the shape index,
        // e.g. "Roads:main [4]" or "Roads [4]".
        val colInfoText = if(id.isNotBlank()) "$grouped:$id" else "$grouped"
        return MapEntityInfoPointer("$colInfoText [${shape.index}]", EntityType.ExternalFeature, "${shape.index}", "",-1, groupedId, id, getCachedStyle().createIconFor(geometryType), d, position, boundingBox = labelStyle)
    }

    fun getCachedStyle(): StyleIconRenderer {
        if(cachedStyle==null) {
            // With no table matching shape.label, a default StyleIconRenderer is cached instead.
            val layerBinding = extLayer.tables.find { it.tableName == shape.label }
            cachedStyle = if (layerBinding != null) {
                val key = shape.index
                when {
                    // The generated style is stored in the binding, so later shapes of the same
                    // table take the single-style branch.
                    layerBinding.styles.isEmpty() -> {
                        val sb = layerBinding.getStyle()
                        layerBinding.styles.add(sb)
                        sb
                    }

                    layerBinding.styles.size == 1 -> {
                        layerBinding.styles.first()
                    }

                    else -> {
                        // The row at shape.index is read from the style buffer, pairing header
                        // field names with row values. The first style whose labelText names an
                        // attribute whose string value equals its secondaryText wins; getStyle()
                        // is used when none does.
                        val style = layerBinding.styleBuffer
                        val headers = style.primary as ArrayList<ExtAttributeField>
                        val attributes = hashMapOf<Any, Any>()
                        try {
                            val values =
                                (style.secondary as ArrayList<ArrayList<Any>>)[key]
                            headers.forEachIndexed { index, columnDef ->
                                attributes[columnDef.name] = values[index]
                            }
                        } catch (e: Exception) {
                            // A missing row or failed cast is only logged, and matching then runs
                            // on whatever attributes were filled.
                            e.printStackTrace()
                        }
                        val matching = layerBinding.styles
                            .firstOrNull { a ->
                                a.labelText.isNotBlank() && attributes.containsKey(a.labelText) && attributes[a.labelText]
                                    .toString() == a.secondaryText
                            }
                        matching ?: layerBinding.getStyle()
                    }
                }
            } else {
                StyleIconRenderer()
            }
        }
        // Falls back to an uncached default renderer if nothing was cached.
        return cachedStyle?:StyleIconRenderer()
    }
    fun findBinding(): LayerTableStyles {
        // Unlike the lookups that use find, first throws NoSuchElementException when no table
        // matches shape.label.
        val layerBinding = extLayer.tables.first { it.tableName == shape.label }
        return layerBinding
    }
    fun updateInfoText() {
        // Clearing the cache forces the style to be resolved again before its detail column is
        // read.
        cachedStyle = null
        infoText = ""

        val primaryCol = getCachedStyle().detailText
        // infoText stays empty when the style names no detail column or no table matches.
        if(primaryCol.isBlank()) return

        val layerBinding = extLayer.tables.find { it.tableName == shape.label }
            ?: return
        if(primaryCol.isBlank()) return

        val key = shape.index
        val attributes = layerBinding.styleBuffer
        val values = attributes.getValueByField(key, primaryCol)
        infoText = "$values"
    }
}
