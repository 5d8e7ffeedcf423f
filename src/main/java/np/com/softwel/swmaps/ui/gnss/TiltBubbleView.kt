/*
 * Draws a tilt indicator on a polar grid. The bubble's direction follows currentState.bearing,
 * with 0 at the top. Its distance from the centre grows linearly with tiltAngle up to maxAngle,
 * where it reaches the outer circle. onDraw builds the grid with bearing spokes every 30°, compass
 * letters, and rings for 5°, 10° and 20° sized by scaledOffset, so rings and bubble share one
 * scale; it then calls drawBubble. The circle is anchored near the bottom of the view rather than
 * centred vertically.
 */
package np.com.softwel.swmaps.ui.gnss

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import app.tilt.CorrectionInfo

import app.util.DisplayScale

class TiltBubbleView(context: Context, attrs: AttributeSet) : View(context, attrs)
{
    /**
     * Null means there is no correction data, and onDraw then draws the bubble at the centre.
     * Assigning this does not redraw the view.
     */
    var currentState : CorrectionInfo? = null

    /**
     * Tilt in degrees that maps to the outer circle; larger tilts stay pinned to it.
     */
    val maxAngle = 30

    val gridPaint = Paint()
    val labelPaint = Paint()
    val markerPaint = Paint()
    /**
     * drawBubble switches bubblePaint between outline and fill, so it sets the style and colour
     * before each use. markerPaint fills the rectangles behind the ring labels.
     */
    val bubblePaint = Paint()

    init {
        gridPaint.color = Color.GRAY
        gridPaint.textSize = 30 * DisplayScale.scale()
        gridPaint.isAntiAlias = true
        gridPaint.style= Paint.Style.STROKE
        gridPaint.textAlign = Paint.Align.CENTER
        gridPaint.strokeWidth=1.5F

        labelPaint.color = Color.GRAY
        labelPaint.textSize = 20 * DisplayScale.scale()
        labelPaint.isAntiAlias = true
        labelPaint.style= Paint.Style.FILL
        labelPaint.textAlign = Paint.Align.CENTER

        bubblePaint.color = 0xffb4b4b4.toInt()
        bubblePaint.textSize = 16 * DisplayScale.scale()
        bubblePaint.style = Paint.Style.STROKE
        bubblePaint.textAlign = Paint.Align.CENTER
        bubblePaint.isFakeBoldText = true
        bubblePaint.isAntiAlias=true
        bubblePaint.strokeWidth = 4F * DisplayScale.scale()
        bubblePaint.isDither = true
        bubblePaint.isFilterBitmap = true

        markerPaint.color = Color.TRANSPARENT
        markerPaint.style = Paint.Style.FILL

        if (!isInEditMode) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

    }

    /**
     * Draws an outlined circle, then a filled circle of the same size, at the offset given by
     * bearing and magnitude.
     */
    private fun drawBubble(canvas: Canvas, cx: Float, cy: Float, radius: Float, bearing: Double, magnitude: Double)
    {
        val scale = DisplayScale.scale()

        // Same bearing convention as the sky plot: bearing 0 is up, 90 is right, and y is negated
        // for screen coordinates.
        val r = scaledOffset(radius, magnitude)
        val x = (r * cos(Math.toRadians(90-bearing))).toFloat()
        val angle = Math.toRadians((90 - bearing).toDouble())
        val y = -(r * sin(angle)).toFloat()

        // The bubble radius shadows the grid radius parameter; it is 16 px at scale 1.
        val radius =  16 * scale

        // Style and colour are reset here because the previous call left the paint on FILL with
        // the fill colour.
        bubblePaint.style = Paint.Style.STROKE
        bubblePaint.color = 0xffb4b4b4.toInt()

        canvas.drawCircle(cx + x, cy + y, radius, bubblePaint)
        bubblePaint.style = Paint.Style.FILL
        bubblePaint.color = 0x64dcdcdc
        canvas.drawCircle(cx + x, cy + y, radius, bubblePaint)
    }

    // distance from the centre for a tilt angle, capped at the outer circle
    private fun scaledOffset(radius: Float, angle: Double) : Float
    {
        // The sign is dropped, so a negative tilt moves the bubble the same distance. Example with
        // radius 400 and maxAngle 30: 5° gives about 66.7, 20° about 266.7, and 45° gives 600,
        // capped to 400.
        val r = (Math.abs(angle)*radius/maxAngle).toFloat()
        return min(r, radius)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(0) // transparent needed
        val cx = width.toFloat()
        val cy = height.toFloat()

        // The circle radius is 40% of the shorter side, and the centre sits radius + 50 px above
        // the bottom, leaving room for the S label at radius + 40. Example: 1000 × 800 gives
        // radius 320, centre y 430, circle bottom 750 and S at 790.
        val radius = min(cx,cy)*0.4F
        val centerX = cx / 2F
        val centerY = cy-radius - 50


        // labels on rosette grid lines
        val angle30 = Math.toRadians(30.0); // for multiples of 30 degrees
        val angle60 = Math.toRadians(60.0); // for multiples of 30 degrees
        // Spoke ends match the sky plot: line330 runs from bearing 30° to 210°, line300 from 60°
        // to 240°, line240 from 120° to 300°, and line210 from 150° to 330°.
        val dx30 = (radius * cos(angle30)).toFloat()
        val dx60 = (radius * cos(angle60)).toFloat()
        val dy30 = (radius * sin(angle30)).toFloat()
        val dy60 = (radius * sin(angle60)).toFloat()
        val line330 = floatArrayOf(centerX + dx60, centerY - dy60, centerX - dx60,centerY + dy60) // at 90 + 60
        val line300 = floatArrayOf(centerX + dx30, centerY - dy30, centerX - dx30,centerY + dy30) // at 90 + 30
        val line210 = floatArrayOf(centerX + dx60, centerY + dy60, centerX - dx60,centerY - dy60) // at 90 + 60 + 180
        val line240 = floatArrayOf(centerX + dx30, centerY + dy30, centerX - dx30,centerY - dy30) // at 90 + 30 + 180

        canvas.drawLine(line330[0], line330[1], line330[2], line330[3], gridPaint)
        canvas.drawLine(line300[0], line300[1], line300[2], line300[3], gridPaint)
        canvas.drawLine(line240[0], line240[1], line240[2], line240[3], gridPaint)
        canvas.drawLine(line210[0], line210[1], line210[2], line210[3], gridPaint)
        canvas.drawLine(centerX - radius,centerY,centerX + radius,centerY, gridPaint)
        canvas.drawLine(centerX,centerY - radius,centerX,centerY + radius, gridPaint)

        // Draw cardinal directions with labels
        canvas.drawText("N", centerX, centerY - radius - 20f, labelPaint)   // North
        canvas.drawText("S", centerX, centerY + radius + 40f, labelPaint)   // South
        canvas.drawText("E", centerX + radius + 20f, centerY, labelPaint)   // East
        canvas.drawText("W", centerX - radius - 20f, centerY, labelPaint)   // West

        canvas.drawText("30°", line330[0] + 20, line330[1] - 10, labelPaint) // slight offset from origin
        canvas.drawText("60°", line300[0] + 20, line300[1], labelPaint) // slight offset from origin
        canvas.drawText("120°", line240[0] + 25, line240[1] + 25, labelPaint) // slight offset from origin
        canvas.drawText("150°", line210[0] + 25, line210[1] + 25, labelPaint) // slight offset from origin
        canvas.drawText("210°", line330[2] - 25, line330[3] + 25, labelPaint) // slight offset from origin
        canvas.drawText("240°", line300[2] - 25, line300[3] + 25, labelPaint) // slight offset from origin
        canvas.drawText("300°", line240[2] - 25, line240[3], labelPaint) // slight offset from origin
        canvas.drawText("330°", line210[2] - 25, line210[3] - 10, labelPaint) // slight offset from origin

        // Draw Magnitude Labels Along the East Axis as concentric circles with labels
        val chord05 = scaledOffset(radius, 5.0) // 5 degrees
        val chord10 = scaledOffset(radius, 10.0)
        val chord20 = scaledOffset(radius, 20.0)
        // The outer circle marks maxAngle, 30°. The inner rings come from scaledOffset, so a 10°
        // tilt puts the bubble on the 10° ring.
        canvas.drawCircle(centerX, centerY, radius, gridPaint)
        canvas.drawCircle(centerX, centerY, chord05, gridPaint)
        canvas.drawCircle(centerX, centerY, chord10, gridPaint)
        canvas.drawCircle(centerX, centerY, chord20, gridPaint)

        // Ring labels sit on the east spoke just above the line, each with a rectangle 20 px
        // either side ending 3 px above it.
        canvas.drawRect(centerX+chord05-20,centerY-20,centerX+chord05+20,centerY-3,markerPaint)
        canvas.drawText("5°", (centerX + chord05).toFloat(), (centerY - 5).toFloat(), labelPaint)
        canvas.drawRect(centerX+chord10-20,centerY-20,centerX+chord10+20,centerY-3,markerPaint)
        canvas.drawText("10°", (centerX + chord10).toFloat(), (centerY - 5).toFloat(), labelPaint)
        canvas.drawRect(centerX+chord20-20,centerY-20,centerX+chord20+20,centerY-3,markerPaint)
        canvas.drawText("20°", (centerX + chord20).toFloat(), (centerY - 5).toFloat(), labelPaint)

        if (!isInEditMode)
        {
            // The property is copied to a local so that the null check and the reads of bearing
            // and tiltAngle use one object even if the property is reassigned.
            val state = currentState
            if (state == null) drawBubble(canvas, centerX, centerY, radius, 0.0, 0.0)
            else drawBubble(canvas, centerX, centerY, radius, state.bearing, state.tiltAngle)
        }
    }

    /**
     * Same sizing as the sky plot: width is 100 px unless fixed or capped, and height equals width
     * unless fixed.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wantedSize = 100
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val width = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> Math.min(wantedSize, widthSize)
            else -> wantedSize
        }

        val height = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> Math.min(width, heightSize)
            else -> width // square view
        }

        setMeasuredDimension(width, height)
    }
}
