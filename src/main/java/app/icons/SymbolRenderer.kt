/*
 * Draws a point symbol for each PointShape onto a Canvas, centred at (x, y) and scaled by size.
 * One shared Paint is reused for every symbol. drawSymbol sets its color, and configurePaint then
 * sets fill or stroke style, with a stroke width of size / 4. A direct call to a helper therefore
 * uses whatever color was last set. Outlined shapes shrink their half-extent by size / 8, which is
 * half the stroke width, so the stroke's outer edge stays at the size box.
 */
package app.icons

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.db.PointShape

object SymbolRenderer {
    /**
     * Antialiasing, dithering and bitmap filtering are set once; color, style and stroke width
     * change on each draw.
     */
    val paint: Paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        isFilterBitmap = true
    }

    fun drawSymbol(symbol: PointShape, canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
        paint.color = color
        when (symbol) {
            PointShape.CircleFill -> {
                configurePaint(size, true)
                canvas.drawCircle(x, y, size / 2f, paint)
            }
            PointShape.Circle -> {
                // With size 16 the stroke is 4 wide and the radius is 6, so the ring spans radius
                // 4 to 8 and covers the same outer circle as CircleFill.
                configurePaint(size, false)
                canvas.drawCircle(x, y, size / 2f - size / 8, paint) // Adjust for stroke width
            }
            PointShape.TriangleFill -> {
                drawTriangle(canvas, x, y, size, true)
            }
            PointShape.TriangleStroke -> {
                drawTriangle(canvas, x, y, size, false)
            }
            PointShape.SquareFill -> {
                drawSquare(canvas, x, y, size, true)
            }
            PointShape.SquareStroke -> {
                drawSquare(canvas, x, y, size, false)
            }
            PointShape.PlusSign -> {
                configurePaint(size, false)
                // Here the arms are lengthened rather than shortened. Size 16 gives a halfSize of
                // 10, so each line is 20 long and extends 2 past the size box on each side.
                val halfSize = size / 8f + size / 2f // Adjust for stroke width
                val path = Path().apply {
                    moveTo(x, y - halfSize)
                    lineTo(x, y + halfSize)
                    moveTo(x - halfSize, y)
                    lineTo(x + halfSize, y)
                }
                canvas.drawPath(path, paint)
            }
            PointShape.CrossX -> {
                configurePaint(size, false)
                // The diagonals run corner to corner of the full size box, with no stroke
                // adjustment.
                val halfSize = size / 2f
                val path = Path().apply {
                    moveTo(x - halfSize, y - halfSize)
                    lineTo(x + halfSize, y + halfSize)
                    moveTo(x - halfSize, y + halfSize)
                    lineTo(x + halfSize, y - halfSize)
                }
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Filling leaves strokeWidth untouched; it has no effect on filled drawing.
     */
    fun configurePaint(size: Float, fill: Boolean) {
        if (fill) {
            paint.style = Paint.Style.FILL
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = size / 4f
        }
    }

    fun drawSquare(canvas: Canvas, x: Float, y: Float, size: Float, fill: Boolean) {
        configurePaint(size, fill)
        // Size 16 filled gives a square 16 wide. Outlined, halfSize is 6, so the path is 12 wide
        // and its 4-wide stroke reaches out to 16.
        val halfSize = if (fill) size / 2f else size / 2f - size / 8 // Adjust for stroke width
        val path = Path().apply {
            moveTo(x - halfSize, y - halfSize)
            lineTo(x - halfSize, y + halfSize)
            lineTo(x + halfSize, y + halfSize)
            lineTo(x + halfSize, y - halfSize)
            close()
        }
        canvas.drawPath(path, paint)
    }

    fun drawTriangle(canvas: Canvas, x: Float, y: Float, size: Float, fill: Boolean) {
        configurePaint(size, fill)
        val halfSize = if (fill) size / 2f else size / 2f - size / 8 // Adjust for stroke width
        // The apex sits at top centre and the base along the bottom edge, so the triangle is 2 ×
        // halfSize wide and tall. Its centroid lies halfSize / 3 below (x, y).
        val path = Path().apply {
            moveTo(x - halfSize, y + halfSize)
            lineTo(x, y - halfSize)
            lineTo(x + halfSize, y + halfSize)
            close()
        }
        canvas.drawPath(path, paint)
    }
}
