/*
 * Draws small bitmaps for a layer style from a stroke colour, fill colour, stroke width, point
 * shape and optional encoded image. Each of the three constructors sets these fields and then
 * calls applyPaints, which configures the shared paints and rebuilds icon. If fields change later,
 * applyPaints has to run again before the paints and icon match them. buildStyle turns the fields
 * back into a LayerStyle. The create methods pick an icon form per geometry type, and each one
 * draws a fresh bitmap.
 */
package app.icons

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.core.graphics.createBitmap
import app.callbacks.Prefs
import app.data.model.FeatureLayer
import app.data.model.LayerStyle
import app.db.GeometryType
import app.db.PointShape
import app.util.DisplayScale
import java.util.Random
import kotlin.math.roundToInt

class StyleIconRenderer {

    /**
     * Base edge length in pixels before any scale is applied.
     */
    val iconSize : Int = 64
    var strokeColor = 0
    var fillColor = 0
    var strokeWidth = 3
    var geomType = GeometryType.Point
    /**
     * Encoded image bytes decoded with BitmapFactory. When they are null or cannot be drawn, the
     * shape symbol is drawn instead.
     */
    val iconImage: ByteArray?
    var shape : PointShape = PointShape.Circle

    val strokePaint = Paint()
    val fillPaint   = Paint()
    val textPaint = Paint()

    var labelText = ""
    var secondaryText = ""
    var detailText = ""

    lateinit var icon: MarkerIcon

    /**
     * Random style: an opaque RGB stroke, the same colour at alpha 80 of 255 as fill, a stroke
     * width of 2 to 5 from nextInt(4)+2, and a random shape entry.
     */
    constructor() {
        geomType = GeometryType.Point
        val random = Random()
        strokeColor = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
        fillColor = Color.argb( 80, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor) )
        strokeWidth = Random().nextInt(4) + 2
        shape = PointShape.entries[PointShape.random.nextInt(PointShape.entries.size)]
        iconImage = null
        applyPaints()
    }


    /**
     * Leaves labelText and secondaryText empty; only detailText is taken from the layer.
     */
    constructor(layer: FeatureLayer) {
        strokeColor = layer.color
        fillColor = layer.fillColor
        strokeWidth = layer.lineWidth
        geomType = layer.geometryType
        iconImage = layer.pngSymbol
        shape = layer.pointSymbol
        detailText = layer.labelFieldId
        applyPaints()
    }

    constructor(style: LayerStyle, geomType: GeometryType) {
        strokeColor = style.color
        fillColor = style.fillColor
        strokeWidth = style.lineWidth
        this.geomType = geomType
        shape = style.pointShape
        iconImage = style.pngSymbol
        labelText = style.field
        secondaryText = style.value
        detailText = style.labelField
        applyPaints()
    }

    /**
     * Inverse of the LayerStyle constructor: labelText goes to field, secondaryText to value, and
     * detailText to labelField.
     */
    fun buildStyle(layerId: String, tableName: String) : LayerStyle  {
        return LayerStyle(
            layerId = layerId, tableName = tableName,
            field = labelText, value = secondaryText,
            pointShape = shape, color = strokeColor, fillColor = fillColor,
            lineWidth = strokeWidth, labelField = detailText,
            pngSymbol = iconImage
        )
    }


    fun applyPaints() {

        strokePaint.apply {
            color = strokeColor
            // Halved after quality scaling; for example, width 4 at quality scale 1.0 gives a 2 px
            // stroke.
            strokeWidth = this@StyleIconRenderer.strokeWidth.toFloat() * Prefs.getGraphicsQualityScale() / 2f
            isAntiAlias = true
            style = Paint.Style.STROKE
            isDither = true
            isFilterBitmap = true
            strokeCap = Paint.Cap.ROUND
        }

        // Fill paint
        fillPaint.apply {
            color = fillColor
            isAntiAlias = true
            style = Paint.Style.FILL
            isDither = true
            isFilterBitmap = true
            strokeCap = Paint.Cap.ROUND

        }

        // Text paint
        textPaint.apply {
            color = strokeColor
            isAntiAlias = true
            style = Paint.Style.FILL
            isDither = true
            isFilterBitmap = true
            // For example, label scale 1.5 and quality 2 give 8 × 1.5 × 2 = 24.
            textSize = 8f * Prefs.getLabelSizeScale() * Prefs.getGraphicsQualityScale()
            textAlign = Paint.Align.CENTER
            strokeCap = Paint.Cap.ROUND
        }
        // Rebuilt with no text, so icon always follows the paints just set.
        icon = createLabelIcon("", "")

    }

    fun createLineIcon(): Bitmap {

        val scale = DisplayScale.scale()
        val size = (iconSize * scale).toInt()
        val bmp = createBitmap(size, size)
        val canvas = Canvas(bmp)

        val paint = Paint().apply {
            color = strokeColor
            strokeWidth = this@StyleIconRenderer.strokeWidth * scale
            style = Paint.Style.STROKE
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
        }

        val cx = iconSize * scale / 2f
        val cy = cx
        // The symbol radius is 40 % of the scaled edge, so the symbol fills 80 % of the bitmap.
        val r = iconSize * scale * 0.4f
        val viewPoint = (1f - 2 * r) / 2f * (iconSize * scale)
        // The line runs horizontally through the centre height, and the symbol is drawn over it at
        // the centre.
        canvas.drawLine(
            viewPoint,
            cy,
            iconSize * scale - viewPoint,
            cy,
            paint
        )
        SymbolRenderer.drawSymbol(shape, canvas, cx, cy, r, strokeColor)



        return bmp
    }

    fun createCircleIcon(fontScale : Float, useSymbol: Boolean): Bitmap {
        // Only useSymbol multiplies in the display scale. For example, fontScale 1.2 at display
        // scale 2 gives 64 × 2.4 = 153 px.
        val scale = if (useSymbol) {
            fontScale * DisplayScale.scale()
        } else {
            fontScale
        }
        val size = (iconSize * scale).toInt()
        val bmp = createBitmap(size, size)
        val canvas = Canvas(bmp)

        val paint = Paint().apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            color = strokeColor
        }

        val cx = iconSize * scale / 2f
        val cy = cx
        val r = iconSize * scale * 0.4f

        if (iconImage != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(iconImage, 0, iconImage!!.size)
                val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
                // cx equals cy, so left and right serve for both axes and give a square of side r
                // around the centre.
                val left = (cx - (r/2)).toInt()
                val right = (cx + (r/2)).toInt()
                val destRect = Rect(left, left, right,  right)
                canvas.drawBitmap(bitmap, srcRect, destRect, paint)
                // An image that decodes returns here. A failed decode throws into the catch, and
                // the shape symbol is drawn instead.
                return bmp

            } catch (e: Exception){
                e.printStackTrace()
            }

        }

        SymbolRenderer.drawSymbol(shape, canvas, cx, cy, r, strokeColor)

        return bmp
    }


    fun createLabelIcon(elevationText : String = "", labelText : String = ""): MarkerIcon {

        // Works out to half the marker scale times the quality scale; marker scale 2 at quality 1
        // gives 1.0.
        val scale = ((1.5f * Prefs.getPointMarkerScale()) / 3f) * Prefs.getGraphicsQualityScale()

        // This local paint is used instead of the shared textPaint field. Its size is 20 × scale ×
        // label scale, but never below 10.
        val textPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            val labelSize = Prefs.getLabelSizeScale() * (20 * scale)
            textSize = if (labelSize < 10f) 10f else labelSize
            typeface = Typeface.MONOSPACE
            typeface = Typeface.DEFAULT_BOLD
            color = strokeColor
        }
        val labelW = textPaint.measureText(labelText).toInt()
        // Room for the symbol or the elevation text, whichever is wider
        val imageX = Math.max(textPaint.measureText(elevationText).toInt(), (22 * scale).toInt())

        // The baseline sits one ascent down, so the top of the label lines up with the top of the
        // bitmap.
        val word1Y = (-textPaint.ascent() + 0.5f).toInt().toFloat()
        val padding = 2f * scale


        // Width is the padding, the label and the image column; height is 44 × scale. At scale 1
        // with a 50 px label this gives 74 × 44.
        val bmp = createBitmap(padding.roundToInt() + (labelW + imageX), (44 * scale).toInt())
        val canvas = Canvas(bmp)
        var imageDrawn = false

        if (iconImage != null) {
            val halfSize = 10 * scale
            // Image centre is 10 × scale left of imageX and 14 × scale down, with a half-size of
            // 10 × scale.
            val centerX = (imageX - halfSize).toInt()
            val centerY = (14 * scale).toInt()
            val radius = halfSize.toInt()
            try {
                val bitmap = BitmapFactory.decodeByteArray(iconImage, 0, iconImage!!.size)
                val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
                val destRect = Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
                canvas.drawBitmap(bitmap, srcRect, destRect, textPaint)
                imageDrawn = true
            } catch (e: Exception){
                e.printStackTrace()
            }

        }

        // The fallback symbol is centred almost where the image would be, with radius 16 × scale.
        if (!imageDrawn)
            SymbolRenderer.drawSymbol(shape, canvas, imageX - 10 * scale, 13 * scale, 16 * scale, strokeColor)



        // Left alignment makes each x the start of its text: the label is drawn right of the image
        // column, and the elevation below it from x 0.
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.isDither = true
        textPaint.isFilterBitmap = true

        if (labelText.isNotBlank())
            canvas.drawText(labelText, imageX + padding, word1Y, textPaint)
        if (elevationText.isNotBlank())
            canvas.drawText(elevationText, 0f, 40 * scale, textPaint)

        // The anchor is the symbol centre as fractions of the bitmap. In the 74 × 44 case this is
        // 12/74 ≈ 0.16 and 14/44 ≈ 0.32.
        return MarkerIcon(
            (imageX - 10 * scale) / bmp.width,
            14 * scale / bmp.height,
            bmp
        )
    }

    fun createSquareIcon(): Bitmap {

        val scale = DisplayScale.scale()
        val size = (iconSize * scale).toInt()
        val bmp = createBitmap(size, size)
        // The inset is 10 % of the edge; at scale 1 the square spans 6.4 to 57.6.
        val viewPoint = (1f - 0.4f * 2) / 2 * (iconSize * scale)
        val canvas = Canvas(bmp)

        val paint = Paint().apply {
            color = fillColor
            strokeWidth = this@StyleIconRenderer.strokeWidth * scale
            style = Paint.Style.FILL
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
        }
        canvas.drawRect(viewPoint, viewPoint, iconSize * scale - viewPoint, iconSize * scale - viewPoint, paint)

        // The same rectangle is drawn twice: first filled with fillColor, then outlined with
        // strokeColor at the scaled stroke width.
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        canvas.drawRect(viewPoint, viewPoint, iconSize * scale - viewPoint, iconSize * scale - viewPoint, paint)

        return bmp
    }

    /**
     * Points use createCircleIcon at 1.2 with the display scale; lines and polygons use the line
     * and square icons.
     */
    fun createIcon(): Bitmap {

        return when (geomType) {
            GeometryType.Point -> createCircleIcon(1.2f, true)
            GeometryType.Line -> createLineIcon()
            GeometryType.Polygon -> createSquareIcon()
        }
    }

    /**
     * Same mapping as createIcon, but it uses the given type instead of the geomType field.
     */
    fun createIconFor(geomType: GeometryType): Bitmap {

        return when (geomType) {
            GeometryType.Point -> createCircleIcon(1.2f, true)
            GeometryType.Line -> createLineIcon()
            GeometryType.Polygon -> createSquareIcon()
        }
    }

}
