// Small stand-in for the app's bundled map scale bar library (np.com.softwel.swmaps.libs.mapscaleview,
// a variant of the pengrad map scale view), which no Maven registry serves: only the members the
// program calls.
package np.com.softwel.swmaps.libs.mapscaleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** A metric scale bar for a Web Mercator map at a given zoom and latitude. */
class MapScaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val maxWidthPx = 100 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * density
        textSize = 12 * density
    }
    private var barWidthPx = 0f
    private var label = ""

    /**
     * Recomputes the bar for [zoom] at [latitude]. [darkBackground] (satellite imagery) draws the
     * bar in white, otherwise it is dark grey.
     */
    fun update(zoom: Float, latitude: Double, darkBackground: Boolean) =
        // Ground metres per screen pixel at this zoom and latitude (256 dp tiles).
        update(156543.03392 * cos(Math.toRadians(latitude)) / 2.0.pow(zoom.toDouble()) / density, darkBackground)

    /** Recomputes the bar for [metersPerPx] ground metres per screen pixel. */
    fun update(metersPerPx: Double, darkBackground: Boolean) {
        val maxMeters = metersPerPx * maxWidthPx
        if (!(maxMeters > 0.0) || maxMeters.isInfinite()) {
            label = ""
            barWidthPx = 0f
        } else {
            // The largest 1, 2 or 5 times a power of ten that fits.
            val magnitude = 10.0.pow(floor(log10(maxMeters)))
            val step = listOf(5.0, 2.0, 1.0).map { it * magnitude }.first { it <= maxMeters }
            barWidthPx = (step / metersPerPx).toFloat()
            label = if (step >= 1000) "${(step / 1000).toLong()} km" else "${step.toLong()} m"
        }
        paint.color = if (darkBackground) Color.WHITE else Color.DKGRAY
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = (maxWidthPx + paint.strokeWidth * 2).toInt()
        val h = (paint.textSize + 8 * density).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (barWidthPx <= 0f) return
        val x0 = paint.strokeWidth
        val y = height - paint.strokeWidth
        canvas.drawText(label, x0, paint.textSize, paint)
        canvas.drawLine(x0, y, x0 + barWidthPx, y, paint)
        canvas.drawLine(x0, y, x0, y - 4 * density, paint)
        canvas.drawLine(x0 + barWidthPx, y, x0 + barWidthPx, y - 4 * density, paint)
    }
}
