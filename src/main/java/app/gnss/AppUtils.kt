/*
 * Stateless helpers for map rendering: matrix and affine-transform builders, lookups that turn
 * stored strings or integer codes into enum values, a text-input dialog factory, routines that
 * draw labels, lines, markers and filled polygons onto a map tile, and UTM projection setup. The
 * drawing routines share one pattern. Each tests the item against the tile, converts world
 * coordinates to tile pixels, and below a zoom threshold asks a BitWriter mask whether the spot is
 * far enough from items already placed. Because of that mask, the order of calls decides which
 * crowded items are dropped. drawPolygonArea also stores its simplified rings back into the
 * polygon as a per-zoom cache.
 */
package app.gnss

import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Path
import android.os.Bundle
import app.callbacks.Prefs
import app.db.AttributeType
import app.db.GeometryType
import app.db.LayerType
import app.db.PointShape
import app.dialogs.TextInputDialogFragment
import app.export.sheet.ExportType
import app.feature.BitWriter
import app.feature.MapTile
import app.geo.GeoUtils
import app.gnss3.FixType
import app.icons.MarkerIcon
import app.icons.StyleIconRenderer
import app.io.appendPolyline
import app.map.labels.MapLabelPoint
import app.map2.MapPolygon
import app.map2.MapPolyline
import app.map3.AffineTransform
import app.map4.MapType
import app.sources.TileMarker
import crs.TransverseMercator
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

object AppUtils {
    /**
     * Multiplies two 3x3 matrices stored row-major in nine-element arrays, cell (r, c) at index
     * r*3+c. For example, result[1] = first[0]*second[1] + first[1]*second[4] +
     * first[2]*second[7].
     */
    fun multiplyMatrix3(
        first: DoubleArray,
        second: DoubleArray,
    ): DoubleArray {
        val result = DoubleArray(9)
        for (rowIndex in 0 until 3) {
            for (colIndex in 0 until 3) {
                val resultIndex = rowIndex * 3 + colIndex
                result[resultIndex] = 0.0
                for (itemIndex in 0 until 3) {
                    result[resultIndex] +=
                        first[rowIndex * 3 + itemIndex] * second[itemIndex * 3 + colIndex]
                }
            }
        }
        return result
    }

    fun scaleMatrix(
        scaleX: Double,
        scaleY: Double,
    ): AffineTransform {
        // Only the diagonal entries 0 and 4 are set, on both the forward and inverse matrix. A
        // zero scale makes the inverse entry Infinity.
        val transform = AffineTransform()
        transform.matrix[0] = scaleX
        transform.matrix[4] = scaleY
        transform.inverseMatrix[0] = 1.0 / scaleX
        transform.inverseMatrix[4] = 1.0 / scaleY
        return transform
    }

    /**
     * Chains translate to the center, scale, then translate back, so the scaling happens about
     * (centerX, centerY) rather than about the origin.
     */
    fun scaleAround(
        centerX: Double,
        centerY: Double,
        scale: Double,
    ): AffineTransform =
        translateMatrix(centerX, centerY)
            .concat(scaleMatrix(scale, scale))
            .concat(translateMatrix(-centerX, -centerY))

    fun translateMatrix(
        translateX: Double,
        translateY: Double,
    ): AffineTransform {
        val transform = AffineTransform()
        // Indices 2 and 5 are the last column of the first two rows in row-major order, which
        // holds the translation. The inverse is simply the negated offset.
        transform.matrix[2] = translateX
        transform.matrix[5] = translateY
        transform.inverseMatrix[2] = -translateX
        transform.inverseMatrix[5] = -translateY
        return transform
    }

    /**
     * Matches code exactly and case-sensitively. The first match wins, and any unknown value falls
     * back to GOOGLE_TERRAIN.
     */
    fun fromValue(value: String): MapType {
        for (mapType in MapType.entries) {
            if (value == mapType.code) {
                return mapType
            }
        }
        return MapType.GOOGLE_TERRAIN
    }

    fun findIconType(keyword: String?): AttributeType? {
        if (keyword == null) {
            return null
        }
        for (iconType in AttributeType.entries) {
            // Only the input is uppercased, so each dbValue must already be uppercase to match.
            if (iconType.dbValue == keyword.uppercase()) {
                return iconType
            }
        }
        return null
    }

    /**
     * Unlike the sibling lookups, this one takes a non-null keyword, and an unknown keyword yields
     * null rather than a default.
     */
    fun findIconSize(keyword: String): LayerType? {
        for (iconSize in LayerType.entries) {
            if (iconSize.dbValue == keyword.uppercase()) {
                return iconSize
            }
        }
        return null
    }

    fun findAnchor(keyword: String?): GeometryType? {
        if (keyword == null) {
            return null
        }
        for (anchor in GeometryType.entries) {
            if (anchor.dbValue == keyword.uppercase()) {
                return anchor
            }
        }
        return null
    }

    fun findShape(keyword: String?): PointShape? {
        keyword ?: return null
        // These three aliases are compared case-sensitively before the general scan. "circle"
        // skips them and only matches if some dbValue equals "CIRCLE".
        if (keyword == "CIRCLE") {
            return PointShape.Circle
        }
        if (keyword == "SQUARE") {
            return PointShape.SquareFill
        }
        if (keyword == "TRIANGLE") {
            return PointShape.TriangleFill
        }
        for (shape in PointShape.entries) {
            if (shape.dbValue == keyword.uppercase()) {
                return shape
            }
        }
        return null
    }

    /**
     * Comparison ignores case, and an unrecognised name falls back to KML rather than failing.
     */
    fun findFormat(format: String): ExportType {
        for (exportFormat in ExportType.entries) {
            if (exportFormat.formatName.equals(format, ignoreCase = true)) {
                return exportFormat
            }
        }
        return ExportType.KML
    }

    fun fromCode(code: Int): FixType {
        // Any code with no matching entry maps to FixType.Invalid.
        return FixType.entries.find { it.code == code } ?: FixType.Invalid
    }

    fun newDialog(
        title: String,
        message: String,
        hint: String,
        positiveButton: String,
        negativeButton: String?,
        cancelOnTouch: Boolean,
        text: String,
    ): TextInputDialogFragment {
        val fragment = TextInputDialogFragment()
        val args =
            Bundle().apply {
                putString("title", title)
                putString("message", message)
                putString("hint", hint)
                putString("positive_button", positiveButton)
                putString("negative_button", negativeButton)
                // The dialog is always cancelable regardless of the arguments; only cancelOnTouch
                // varies. negativeButton may be null and is stored as such.
                putBoolean("cancelable", true)
                putBoolean("cancel_on_touch", cancelOnTouch)
                putString("text", text)
            }
        fragment.arguments = args
        fragment.isCancelable = true
        return fragment
    }

    fun drawLabel(
        canvas: Canvas,
        tile: MapTile,
        label: MapLabelPoint,
        text: String?,
        style: StyleIconRenderer,
        labelBitMask: BitWriter,
    ) {
        val labelText = text ?: return
        if (labelText.isBlank()) {
            return
        }

        // The width used for spacing is the measured text width plus 20%. For example, 50 px of
        // text gives 60, so a box of ±30 around the label location is tested against the tile
        // bounds on both axes.
        val textRadius = style.textPaint.measureText(labelText) * 1.2
        val roundedTextWidth = ceil(textRadius).toInt()
        if (label.location.x - textRadius / 2.0 <= tile.bounds.maxX &&
            tile.bounds.minX <= label.location.x + textRadius / 2.0 &&
            label.location.y - textRadius / 2.0 <= tile.bounds.maxY &&
            tile.bounds.minY <= label.location.y + textRadius / 2.0
        ) {
            val pixelLocation = tile.worldToPixel(label.location)
            val preferences: SharedPreferences = Prefs.prefs
            // Below zoom 17 a label is skipped when the mask reports another label too close. At
            // 17 and above every overlapping label is drawn.
            if (tile.zoomLevel < 17 &&
                !labelBitMask.addPointIfSpaced(
                    roundedTextWidth,
                    pixelLocation.x,
                    pixelLocation.y,
                )
            ) {
                return
            }

            // save/restore confines the translate and rotate to this label. The text sits 10 px
            // above the anchor in the rotated frame.
            canvas.save()
            canvas.translate(pixelLocation.x.toFloat(), pixelLocation.y.toFloat())
            canvas.rotate(label.rotation.toFloat())
            canvas.drawText(labelText, 0.0f, -10.0f, style.textPaint)
            canvas.restore()
        }
    }

    fun drawPolygons(
        polyline: MapPolyline,
        canvas: Canvas,
        tile: MapTile,
        style: StyleIconRenderer,
    ) {
        // The line is simplified for the tile's zoom and then split at the tile bounds. Each piece
        // gets its own Path, so clipped gaps are not bridged by a stroke.
        val simplifiedPolygon =
            polyline.simplifyForZoom(zoom = tile.zoomLevel, gridSize = tile.imageSize)
        val polygon = GeoUtils.splitLineByBounds(tile.bounds, simplifiedPolygon)
        for (segment in polygon) {
            val pixelSegment = segment.map { tile.worldToPixel(it) }
            val path =
                Path().apply {
                    moveTo(pixelSegment[0].x.toFloat(), pixelSegment[0].y.toFloat())
                    for (index in 1 until segment.size) {
                        lineTo(pixelSegment[index].x.toFloat(), pixelSegment[index].y.toFloat())
                    }
                }
            canvas.drawPath(path, style.strokePaint)
        }
        polygon.isEmpty()
    }

    fun drawMarker(
        poi: TileMarker,
        canvas: Canvas,
        tile: MapTile,
        visibleMask: BitWriter,
        iconZoomThreshold: Int,
    ) {
        val wrappedPoint = poi.getMercatorPosition()
        // These are fractions of the tile's world extent. y is flipped because world y grows
        // upward while pixel y grows downward. With minX 0, tileSize 1000 and x 250, the fraction
        // is 0.25, or 64 px on a 256-px image.
        val x = (wrappedPoint.x - tile.bounds.minX) / tile.tileSize
        val y = (tile.bounds.maxY - wrappedPoint.y) / tile.tileSize
        val pixelX = x * tile.imageSize
        val pixelY = y * tile.imageSize
        // At low zoom a marker is dropped if it is within the mask's bitCount spacing of one
        // already placed, and the plain icon is used. At or above iconZoomThreshold the label icon
        // is always drawn.
        if (tile.zoomLevel < iconZoomThreshold && !visibleMask.addPointIfSpaced(visibleMask.bitCount, pixelX, pixelY)) {
            return
        }
        val icon: MarkerIcon = if (tile.zoomLevel < iconZoomThreshold) poi.getPlainIcon() else poi.getLabelIcon()
        // The anchor is a fraction of the bitmap size. With anchorX 0.5 and width 32, the icon
        // starts 16 px left of the point.
        val left: Double = pixelX - icon.anchorX * icon.bitmap.width
        val top: Double = pixelY - icon.anchorY * icon.bitmap.height
        canvas.drawBitmap(icon.bitmap, left.toFloat(), top.toFloat(), MapTile.paint)
    }

    fun drawPolygonArea(
        polygon: MapPolygon,
        canvas: Canvas,
        tile: MapTile,
        style: StyleIconRenderer,
    ) {
        val tileBounds = tile.bounds
        val polygonBounds = polygon.vertexIndex
        val holes = polygon.holes
        val originalRings = polygon.ringsCache
        // simplifiedRings refers to the same list as polygon.ringsCache, and simplifiedHoles to
        // holesCache. Clearing and refilling them therefore updates the polygon's stored cache.
        val simplifiedRings = originalRings
        val originalHoles = polygon.holesCache
        val simplifiedHoles = originalHoles
        val rawRings = polygon.rings
        val simplify = polygon.canBeSimplified

        if (!tileBounds.overlaps(polygonBounds)) {
            return
        }

        val currentZoom = tile.zoomLevel

        // lastIndex records the zoom the cache was built for, so simplification reruns only when
        // the zoom changes. selected is true while the cache is being rebuilt.
        if (simplify && polygon.lastIndex != currentZoom && !polygon.selected) {
            polygon.selected = true

            // The earth's circumference in meters divided by 2^zoom: the width of one tile at this zoom.
            val metersPerPixel = (40075016.68557848 / 2.0.pow(currentZoom))

            // Simplification tolerance of two pixels on a 256-pixel tile.
            val tolerance = 2 * metersPerPixel / 256

            simplifiedRings.clear()
            simplifiedHoles.clear()

            for (ring in rawRings) {
                simplifiedRings.add(GeoUtils.simplifyPolygon(ring, tolerance))
            }
            for (hole in holes) {
                simplifiedHoles.add(GeoUtils.simplifyPolygon(hole, tolerance))
            }
            polygon.lastIndex = currentZoom
            polygon.selected = false
        }

        // While selected is true the cache may be half-filled, so the raw rings and holes are
        // drawn instead.
        val renderRings = if (simplify && !polygon.selected) simplifiedRings else rawRings
        val renderHoles = if (simplify && !polygon.selected) simplifiedHoles else holes

        val areaPath =
            Path().apply {
                for (ring in renderRings) {
                    val mapped = ring.map { point -> tile.worldToPixel(point) }
                    appendPolyline(ArrayList(mapped))
                }
                for (hole in renderHoles) {
                    val mapped = hole.map { point -> tile.worldToPixel(point) }
                    appendPolyline(ArrayList(mapped))
                }
                // With WINDING, holes are cut out only if their winding opposes the outer rings.
                // The fill is painted before the stroke so the outline stays on top.
                fillType = Path.FillType.WINDING
            }
        canvas.drawPath(areaPath, style.fillPaint)
        canvas.drawPath(areaPath, style.strokePaint)
    }

    /**
     * Builds a Transverse Mercator projection on the WGS84 ellipsoid with the usual UTM false
     * easting and scale factor.
     */
    fun utmForZone(zone: Int): TransverseMercator {
        val wgs84 =
            GeodeticConverter(0).apply {
                semiMajorAxis = 6378137.0
                semiMinorAxis = 6356752.314245179
            }

        return TransverseMercator().apply {
            falseEasting = 500000.0
            northingPeriod = 10000000.0
            ellipsoid = wgs84
            scale = 0.9996
            // Zone 1 gives -177° and zone 31 gives 3°, the middle of each 6° band.
            centralMeridian = (zone * 6 - 183).toDouble()
        }
    }

    /**
     * Bands are 6° wide starting at -180°, so -180 gives zone 1 and 3.5 gives floor(183.5/6)+1 =
     * 31.
     */
    fun zoneFromLongitude(longitude: Double): Int =
        (floor((longitude + 180.0) / 6.0) + 1).toInt()
}
