/*
 * Draws a field of hue by brightness and tracks one picked colour. A touch maps its position to
 * hue and value at full saturation, and setColor maps a colour back to a marker position. Both
 * paths update hsv and picked together before redrawing.
 */
package np.com.softwel.swmaps.ui.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Free colour picker: hue runs left to right, brightness top (full) to bottom (dark). A touch picks
 * the colour under the finger; a ring marks the current colour.
 */
class ColorPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val hsv = floatArrayOf(0f, 1f, 1f)
    private val huePaint = Paint()
    private val shadePaint = Paint()
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private var picked = Color.RED

    /** The picked colour, opaque. */
    val color: Int get() = picked

    fun setColor(value: Int) {
        // OR-ing with 0xFF000000 forces alpha to 255, so 0x00336699 becomes 0xFF336699. Only hue
        // and value place the marker, so the saturation of a set colour is not shown.
        picked = value or 0xFF000000.toInt()
        Color.colorToHSV(picked, hsv)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Seven stops at hues 0, 60, and so on up to 360 are spread evenly across the width. Hue h
        // therefore sits at h/360 of the width, the same mapping that onDraw and onTouchEvent use.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        huePaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        // The gradient runs from transparent at the top to black at the bottom and is drawn over
        // the hues, so the field darkens with y as value falls.
        shadePaint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), huePaint)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shadePaint)
        val x = hsv[0] / 360f * width
        val y = (1f - hsv[2]) * height
        markerPaint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(x, y, 12f, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0 || height == 0) return false
        val x = event.x.coerceIn(0f, width.toFloat())
        val y = event.y.coerceIn(0f, height.toFloat())
        // Example: with width 300, a touch at x 150 a quarter of the way down gives hue 180 and
        // value 0.75. Capping the hue below 360 keeps it in the range that colorToHSV produces.
        hsv[0] = (x / width * 360f).coerceAtMost(359.9f)
        hsv[1] = 1f
        hsv[2] = 1f - y / height
        picked = Color.HSVToColor(hsv)
        invalidate()
        // Returning true for every event keeps the moves that follow a press coming to this view,
        // so dragging updates the colour.
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height is 160 dp, for example 320 px at density 2, resolved against the parent's
        // constraint, while the width takes whatever the spec offers.
        val h = (160 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec))
    }
}
