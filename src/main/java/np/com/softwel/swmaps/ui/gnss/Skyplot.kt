/*
 * Draws a polar sky plot of GNSS satellites. Azimuth is the compass bearing, with north at the
 * top. Elevation sets the distance from the centre as radius × cos(elevation), so the zenith is
 * the centre and the horizon is the outer ring. onDraw first draws the fixed grid: bearing spokes
 * every 30°, compass letters, and rings for 30°, 45°, 60° and 75°. It then calls drawSatellite
 * once per entry in currentState.satellites, which picks a colour, a shape by constellation code
 * and a label. onMeasure gives a square size unless the height is fixed.
 */
package np.com.softwel.swmaps.ui.gnss

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import app.gnss.GnssFix
import app.gnss.LocationSource
import app.gnss.GnssLocationSource
import app.gnss.GnssManager
import app.gnss.LocationManager2
import app.gnss3.GnssSatellite

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import app.util.DisplayScale

class Skyplot(context: Context, attrs: AttributeSet) : View(context, attrs)
{
    /**
     * gridPaint strokes the spokes and rings, and labelPaint fills all grid text. satellitePaint
     * is reused for every marker and its label, so drawSatellite resets its colour, style and
     * shadow on each call.
     */
    val gridPaint = Paint()
    val labelPaint = Paint()
    val satellitePaint = Paint()
    /**
     * Fill for the small rectangles behind the elevation ring labels; its colour is set in init.
     */
    val bandPaint = Paint()

    /**
     * Assigning this does not redraw the view; onDraw reads it, and its satellites map, each time
     * the framework draws.
     */
    var currentState = GnssFix(LocationSource.InternalGnss)

    init {
        bandPaint.color = Color.TRANSPARENT
        bandPaint.style = Paint.Style.FILL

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

        satellitePaint.color = Color.argb(255, 40, 142, 225)
        satellitePaint.textSize = 16 * DisplayScale.scale()
        satellitePaint.style = Paint.Style.FILL
        satellitePaint.textAlign = Paint.Align.CENTER
        satellitePaint.isFakeBoldText = true
        satellitePaint.isAntiAlias=true
        satellitePaint.strokeWidth = 6F * DisplayScale.scale()
        satellitePaint.isDither = true
        satellitePaint.isFilterBitmap = true

        // The hardware layer is not set in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

    }

    /**
     * Places one satellite relative to the plot centre (cx, cy) using the plot radius, then draws
     * its marker and a constellation-plus-PRN label 12 × scale px above it.
     */
    private fun drawSatellite(canvas: Canvas, cx: Float, cy: Float, radius: Float, satellite : GnssSatellite)
    {
        // The colour scheme depends on whether the active source has seen a sentence. With an
        // external receiver connected the GnssManager source is checked, otherwise the internal
        // fix tracker; the flag is recomputed for each satellite.
        val useLowAccuracyColorScheme = !(if (LocationManager2.isExternalGnssConnected()) GnssManager.gnssSource else GnssLocationSource.fixTracker).sentenceSeen
        val color = satellite.getSignalColor(useLowAccuracyColorScheme)
        satellitePaint.color = color
        // Faded satellites get a black shadow, blurred by 3 and offset 2 px right and down. Other
        // satellites clear any shadow left by the previous one, since the paint is shared.
        if (satellite.faded)
        {
            satellitePaint.setShadowLayer(3F, 2F, 2F, 0xff000000.toInt())
        }
        else satellitePaint.clearShadowLayer()

        val scale = DisplayScale.scale()

        // distance from the centre shrinks as the elevation grows
        val r = (radius * cos(Math.toRadians(satellite.elevation.toDouble()))).toFloat()
        // Azimuth becomes a maths angle so that azimuth 0 points up and 90 points right; y is
        // negated because screen y grows downward. Example: radius 435, elevation 60° and azimuth
        // 90° give r 217.5 and angle 0, so the marker sits 217.5 px right of centre.
        val angle = Math.toRadians((90 - satellite.azimuth).toDouble())
        val x = (r * cos(angle)).toFloat()
        val y = -(r * sin(angle)).toFloat()

        // This marker half-size shadows the plot radius parameter, which cannot be reached below
        // this line; at scale 1 it is 8 px.
        val radius =  8 * scale
        if (satellite.constellation == "R")
        {
            // Square for GLONASS
            canvas.drawRect(cx+x-radius, cy+y-radius,
                cx+x+radius, cy+y+radius, satellitePaint)
        }
        else
        if (satellite.constellation == "B")
        {
            // Triangle for BeiDou
            val h = 2 * radius
            // A triangle of height h, with its base h/3 below the point and its apex 2h/3 above,
            // so the point is its centroid. At scale 1, h is 16, putting the apex about 10.7 px
            // above the point and the base about 5.3 px below.
            val p = Path().apply {
                moveTo(cx+x-h/2F,cy+y+h/3F)
                lineTo(cx+x,cy+y-2F*h/3F)
                lineTo(cx+x+h/2F,cy+y+h/3F)
                close()
            }
            canvas.drawPath(p, satellitePaint)
        }
        else
        if (satellite.constellation == "I")
        {
            // Larger Diamond for IRNSS
            val h0 = radius * 2F
            val h = h0 / 2
            // Each diamond vertex lies h from the point along one axis, which is 8 px at scale 1.
            val p = Path().apply {
                moveTo(cx+x-h,cy+y)
                lineTo(cx+x,cy+y-h)
                lineTo(cx+x+h,cy+y)
                lineTo(cx+x,cy+y+h)
                close()
            }
            canvas.drawPath(p, satellitePaint)
        }
        else
        if (satellite.constellation == "E")
        {
            // Hollow Square for Galileo
            satellitePaint.style = Paint.Style.STROKE;
            canvas.drawRect(cx+x-radius*0.7F,cy+y-radius*0.7F,cx+x+radius*0.7F,cy+y+radius*0.7F, satellitePaint)
            // The style goes back to FILL because later markers and this satellite's label share
            // the paint; left as STROKE, they would be drawn as outlines.
            satellitePaint.style = Paint.Style.FILL
        }
        else
        if (satellite.constellation == "Q")
        {
            // Hollow Circle for QZSS
            satellitePaint.style = Paint.Style.STROKE;
            canvas.drawCircle(cx+x, cy+y, radius * 0.7F, satellitePaint)
            // Restored to FILL for the same reason as in the square-outline branch above.
            satellitePaint.style = Paint.Style.FILL
        }
        else
        {
            // Any other constellation code, including an unknown one, falls back to a filled
            // circle of the marker half-size.
            canvas.drawCircle(cx + x, cy + y, radius, satellitePaint)
        }

        satellitePaint.clearShadowLayer() // label is drawn without shadow
        // The text is centred on the marker's x because the paint aligns to centre, and it uses
        // the marker's colour.
        canvas.drawText("" + satellite.constellation + satellite.prn, cx + x, cy + y - 12 * scale, satellitePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(0) // transparent needed
        // cx and cy hold the full width and height, not the centre; the centre is computed below.
        val cx = width.toFloat()
        val cy = height.toFloat()

        val scale = DisplayScale.scale()
        // The plot radius leaves room outside the outer ring for labels. Example: a 1080 × 1200
        // view at scale 1 gives 1080 × 0.45 − 50 − 1 = 435.
        val radius = min(cx,cy)*0.45F - 50 - scale
        val centerX = cx / 2F
        val centerY = cy / 2F


        // labels on rosette grid lines
        val angle30 = Math.toRadians(30.0); // for multiples of 30 degrees
        val angle60 = Math.toRadians(60.0); // for multiples of 30 degrees
        // Each array holds x0, y0, x1, y1 for one spoke. line330 runs from bearing 30° to 210°,
        // line300 from 60° to 240°, line240 from 120° to 300°, and line210 from 150° to 330°. The
        // bearing labels below are placed at these ends.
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
        // The horizontal and vertical diameters form the E–W and N–S spokes.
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

        // Draw Elevation Labels Along the East Axis as concentric circles with labels
        val chord30 = cos(Math.toRadians(30.0)).toFloat() * radius
        val chord45 = radius * cos(Math.toRadians(45.0)).toFloat()
        val chord60 = radius * cos(Math.toRadians(60.0)).toFloat()
        val chord75 = radius * cos(Math.toRadians(75.0)).toFloat()
        // Ring radii use the same radius × cos(elevation) rule as drawSatellite, so a satellite at
        // 60° elevation sits on the 60° ring; the outer ring is elevation 0.
        canvas.drawCircle(centerX, centerY, radius, gridPaint)
        canvas.drawCircle(centerX, centerY, chord30, gridPaint)
        canvas.drawCircle(centerX, centerY, chord45, gridPaint)
        canvas.drawCircle(centerX, centerY, chord60, gridPaint)
        canvas.drawCircle(centerX, centerY, chord75, gridPaint)

        // Each label sits on the east spoke just above the line at its ring. Its rectangle spans
        // 20 px either side and ends 3 px above the spoke.
        canvas.drawRect(centerX+chord30-20,centerY-20,centerX+chord30+20,centerY-3,bandPaint)
        canvas.drawText("30°", (centerX + chord30).toFloat(), (centerY - 5).toFloat(), labelPaint)
        canvas.drawRect(centerX+chord45-20,centerY-20,centerX+chord45+20,centerY-3,bandPaint)
        canvas.drawText("45°", (centerX + chord45).toFloat(), (centerY - 5).toFloat(), labelPaint)
        canvas.drawRect(centerX+chord60-20,centerY-20,centerX+chord60+20,centerY-3,bandPaint)
        canvas.drawText("60°", (centerX + chord60).toFloat(), (centerY - 5).toFloat(), labelPaint)
        canvas.drawRect(centerX+chord75-20,centerY-20,centerX+chord75+20,centerY-3,bandPaint)
        canvas.drawText("75°", (centerX + chord75).toFloat(), (centerY - 5).toFloat(), labelPaint)


        // Satellites are not drawn in the editor preview. Holding the map's monitor while
        // iterating stops any writer that locks the same map from changing it mid-draw. An empty
        // map draws only the grid.
        if (!isInEditMode) synchronized(currentState.satellites) { for (satellite in currentState.satellites.values) { drawSatellite(canvas, centerX, centerY, radius, satellite)}}
    }

    /**
     * Width is the exact size when fixed, 100 px capped by the limit under AT_MOST, and 100 px
     * otherwise. Height follows the chosen width unless fixed; for example, width EXACTLY 1080
     * with height AT_MOST 1500 measures 1080 × 1080.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        val wantedSize = 100

        val width = when (widthMode) {
            MeasureSpec.EXACTLY -> viewWidth
            MeasureSpec.AT_MOST -> min(wantedSize, viewWidth)
            else -> wantedSize
        }

        val height = when (heightMode) {
            MeasureSpec.EXACTLY -> viewHeight
            MeasureSpec.AT_MOST -> min(width, viewHeight)
            else -> width
        }

        setMeasuredDimension(width, height)
    }
}
