/*
 * Draws a GNSS skyplot: a polar grid of azimuth lines and elevation rings, with each satellite
 * placed on it by elevation and azimuth. When the view is tall enough, it also draws a text panel
 * of fix details above the plot and an SNR bar chart along the bottom. Every draw reads the shared
 * GpsState, so calling refresh is enough to show new data. drawSatelliteSymbol and
 * drawSatelliteLabel use the same projection and take their colour from getSignalColor. Paints are
 * built once and scaled by screen density relative to 320 dpi.
 */
package np.com.softwel.swmaps.gps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import j0.LocationProviders
import j0.NetworkLocationProvider

import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

import k0.ConnectionSource
import k0.GpsFixStatus
import k0.GpsState
import k0.Satellite

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import np.com.softwel.swmaps.App

import v.ColorUtils
import v.LatLngFormatter

/**
 * The two-argument constructor lets the view be inflated from a layout, where the attribute set is
 * supplied.
 */
class Skyplot(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    /**
     * Stroke paint shared by every grid line and ring.
     */
    private val gridPaint = Paint().apply {
        color = Color.GRAY
        textSize = 30f * getXHDPIscale()
        isAntiAlias = true
        style = Paint.Style.STROKE
        textAlign = Paint.Align.CENTER
        strokeWidth = 1.5f
    }
    private val labelPaint = Paint().apply {
        color = Color.DKGRAY
        textSize = 20f * getXHDPIscale()
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
    }
    private val infoPaint = Paint().apply {
        color = Color.DKGRAY
        textSize = 24f * getXHDPIscale()
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.LEFT
    }

    /**
     * Template for satellite drawing. The symbol and label methods work on copies of it, but the
     * bar chart draws with it directly and overwrites its colour on each bar.
     */
    private val satellitePaint = Paint().apply {
        color = Color.argb(255, 40, 142, 225)
        textSize = 16f * getXHDPIscale()
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
        isAntiAlias = true
        strokeWidth = 6f * getXHDPIscale()
    }
    /**
     * Fully transparent fill used for the small rectangles behind the elevation ring labels.
     */
    private val maskPaint = Paint().apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }
    /**
     * Projects a satellite onto the plot: the distance from the centre is cos(elevation) times
     * radius, so the horizon lies on the outer circle and the zenith at the centre. x equals
     * d·sin(azimuth) and y equals −d·cos(azimuth), measured clockwise from north. The symbol shape
     * depends on the constellation check that matches first.
     */
    private fun drawSatelliteSymbol(sat: Satellite, centreX: Float, centreY: Float, radius: Float, canvas: Canvas, pnt: Paint) {
        // Copy so the colour, shadow and style changes never touch the caller's paint.
        val paint = Paint(pnt)
        val scale = getXHDPIscale()
        paint.color = getSignalColor(sat.isActive(), sat.snr())
        if(sat.isActive()) {
            paint.setShadowLayer(3f, 2f, 2f, Color.BLACK)
        }
        val symbolSize = 8f * scale
        // Example: azimuth 90 and elevation 0 give x = radius and y = 0, placing the satellite on
        // the east edge; elevation 60 halves that distance.
        val x = (cos(Math.toRadians(sat.elevation().toDouble())) * radius * cos(
            Math.toRadians(90 - sat.azimuth().toDouble()))).toFloat()
        val y = -(cos(Math.toRadians(sat.elevation().toDouble())) * radius * sin(
            Math.toRadians(90 - sat.azimuth().toDouble()))).toFloat()
        if (sat.isGps()) {
            canvas.drawRect(centreX + x - symbolSize, centreY + y - symbolSize, centreX + x + symbolSize,
                centreY + y + symbolSize, paint)
        } else if (sat.isGlonass()) {
            // The base sits at +side/3 and the apex at −2·side/3, so the triangle's centroid falls
            // exactly on the satellite position.
            val side = 2 * symbolSize
            val path = Path().apply {
                moveTo(centreX + x - side/2, centreY + y + side/3)
                lineTo(centreX + x, centreY + y - 2*side/3)
                lineTo(centreX + x + side/2, centreY + y + side/3)
                close()
            }
            canvas.drawPath(path, paint)
        } else if (sat.isGalileo()) {
            // Galileo is drawn as an outlined square at 0.7 of the GPS square's size.
            paint.style = Paint.Style.STROKE
            val adjustedTriangleSide = symbolSize * 0.7f
            canvas.drawRect(centreX + x - adjustedTriangleSide, centreY + y - adjustedTriangleSide,
                centreX + x + adjustedTriangleSide, centreY + y + adjustedTriangleSide, paint)
            paint.style = Paint.Style.FILL
        } else if (sat.isBeidou()) {
            // BeiDou is drawn as an outlined circle, which keeps it apart from the filled circle
            // used for other constellations.
            paint.style = Paint.Style.STROKE
            val adjustedCircleRadius = 0.7f * symbolSize
            canvas.drawCircle(centreX + x, centreY + y, adjustedCircleRadius, paint)
            paint.style = Paint.Style.FILL
        } else {
            canvas.drawCircle(centreX + x, centreY + y, symbolSize, paint)
        }
    }

    /**
     * Repeats the symbol projection so the text lands 14·scale pixels above the symbol, showing
     * the constellation label followed by the PRN.
     */
    private fun drawSatelliteLabel(sat: Satellite, centreX: Float, centreY: Float, radius: Float,
                                   canvas: Canvas, pnt: Paint) {
        val paint = Paint(pnt)
        paint.color = getSignalColor(sat.isActive(), sat.snr())
        val scale = getXHDPIscale()
        val x = (cos(Math.toRadians(sat.elevation().toDouble())) * radius * cos(
            Math.toRadians(90 - sat.azimuth().toDouble()))).toFloat()
        val y = -(cos(Math.toRadians(sat.elevation().toDouble())) * radius * sin(
            Math.toRadians(90 - sat.azimuth().toDouble()))).toFloat()
        canvas.drawText("${sat.label()}${sat.prn()}", centreX + x, centreY + y - 14*scale, paint)
    }

    /**
     * Maps SNR to a red-to-green scale. Inactive satellites use a translucent version (alpha 120)
     * only when GpsState.usesSignalColors() is true, and that scale turns green at 50 instead of
     * 40. Example: SNR 45 is yellow-green and translucent when inactive, but opaque green when
     * active.
     */
    private fun getSignalColor(active: Boolean, snr: Double): Int {

        if (!active && GpsState.usesSignalColors()) {
            return when {
                snr < 10 -> ColorUtils.withAlpha(Color.RED, 120)
                snr < 20 -> ColorUtils.withAlpha(Color.rgb(255, 128, 0), 120)
                snr < 30 -> ColorUtils.withAlpha(Color.rgb(230, 180, 0), 120)
                snr < 50 -> ColorUtils.withAlpha(Color.rgb(117, 204, 0), 120)
                else -> ColorUtils.withAlpha(Color.rgb(34, 177, 76), 120)
            }
        }

        return if (snr < 10) Color.RED
        else if (snr < 20) Color.rgb(255, 128, 0)
        else if (snr < 30) Color.rgb(230, 180, 0)
        else if (snr < 40) Color.rgb(117, 204, 0)
        else Color.rgb(34, 177, 76)
    }

    /**
     * Draws in layers: text panel, grid, ring labels, then satellites. Every symbol is drawn
     * before any label, so no symbol covers a label.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = getXHDPIscale()
        canvas.drawColor(Color.TRANSPARENT)
        val w = width.toFloat()
        val h = height.toFloat()
        // Uses 0.4 of the smaller dimension, for example 432 px on a 1080×1920 view.
        val radius =
            if (w > h) 0.4f * h else 0.4f * w
        val labelSize = 20f * scale
        val textSize = 28f * scale
        val textMargin = 18f * scale
        val inviewBarHeight = 80f
        // At scale 1 on 1080×1920: 864 + 20 + 224 + 80 + 56 = 1244, which is less than 1920, so
        // the text panel and bar chart are shown.
        val showText = 2f*radius + labelSize + 8*textSize + inviewBarHeight + 2*textSize < h
        val verticalTextSpace = 11*textSize
        // Height left for the bars, for example 1920 − 864 − 20 − 308 = 728 px.
        val inviewIconHeight = h - 2f*radius - labelSize - verticalTextSpace

        val centreX = w / 2f
        // Pushes the plot below the text rows, which reach labelSize + 11·textSize; for example
        // 432 + 20 + 336 = 788.
        val centreY =if (showText) radius + labelSize + 12*textSize else h/2f

        // Draw rows of text
        if (showText) {
            val coordinates = LatLngFormatter.formatCoordinates(
                GpsState.latitude,
                GpsState.longitude,
                false
            )
            // With an invalid fix, only the fix type and the size of the satellite map are shown.
            if (GpsState.fixType==GpsFixStatus.Invalid) {
                canvas.drawText("Fix type: ${GpsState.fixType}", 0f, labelSize, infoPaint)
                canvas.drawText("Satellites in view: ${GpsState.satellites.size}", 0f, labelSize+textSize, infoPaint)
            }
            else {
                // The time is formatted in UTC, whatever the device's time zone.
                val dateFormat = DateFormat.getDateInstance()
                val timeFormat = DateFormat.getTimeInstance()
                val utc = TimeZone.getTimeZone("UTC")
                dateFormat.setTimeZone(utc)
                timeFormat.setTimeZone(utc)
                val timeInMillis = Calendar.getInstance()
                timeInMillis.timeInMillis = GpsState.timeMillis
                canvas.drawText("UTC Time: ${timeFormat.format(timeInMillis.time)}", 0f, labelSize, infoPaint)
                canvas.drawText("Latitude: ${coordinates[0]}", 0f, labelSize+textSize, infoPaint)
                canvas.drawText("Longitude: ${coordinates[1]}", 0f, labelSize+2*textSize, infoPaint)
                canvas.drawText("Ellipsoidal Height: ${LatLngFormatter.formatHeight(GpsState.ellipsoidalHeight)}", 0f, labelSize+3*textSize, infoPaint)
                // For a network location from the internal source, only the source line is drawn,
                // and the rest of the rows are skipped.
                if (GpsState.connectionSource == ConnectionSource.Internal && GpsState.isNetworkLocation) {
                    canvas.drawText("Location Source: Network", 0f, labelSize+4*textSize, infoPaint)
                }
                else {
                    // Orthometric height is ellipsoidal height minus geoid separation, shown both
                    // formatted and as a plain number. Row 4 stays empty while the active provider
                    // is a network provider.
                    if (LocationProviders.activeProvider() !is NetworkLocationProvider) {
                        val geoidSeparation = GpsState.geoidSeparation
                        val ellipsoidalHeight = GpsState.ellipsoidalHeight
                        val verticalDatum = LatLngFormatter.numberFormat().format(ellipsoidalHeight - geoidSeparation)
                        canvas.drawText("Orthometric Height: ${LatLngFormatter.formatHeight(ellipsoidalHeight - geoidSeparation)} (${verticalDatum})", 0f, labelSize+4*textSize, infoPaint)
                    }
                    canvas.drawText("Speed: ${LatLngFormatter.formatSpeed(GpsState.speed)}", 0f, labelSize+5*textSize, infoPaint)
                    canvas.drawText("Fix type: ${GpsState.fixType.label}", 0f, labelSize+6*textSize, infoPaint)
                    canvas.drawText("Satellites in view: ${GpsState.satellitesInView}", 0f, labelSize+7*textSize, infoPaint)
                    canvas.drawText("Satellites in use: ${GpsState.satellitesInUse}", 0f, labelSize+8*textSize, infoPaint)
                    canvas.drawText("PDOP: ${GpsState.pdop}", 0f, labelSize+9*textSize, infoPaint)
                    canvas.drawText("HDOP: ${GpsState.hdop}", 0f, labelSize+10*textSize, infoPaint)
                    canvas.drawText("VDOP: ${GpsState.vdop}", 0f, labelSize+11*textSize, infoPaint)
                }
            }
        }

        // Calculate and draw the diagonal azimuth lines
        val angle30 = Math.toRadians(30.0)
        val angle60 = Math.toRadians(60.0)
        // Each array holds x1, y1, x2, y2 of a line through the centre. lne60 runs from azimuth
        // 30° to 210°, lne30 from 60° to 240°, nwe60 from 150° to 330°, and nwe30 from 120° to
        // 300°, matching the labels drawn below.
        val lne60 = floatArrayOf(
            (centreX+cos(angle60)*radius).toFloat(),
            (centreY-sin(angle60)*radius).toFloat(),
            (centreX-cos(angle60)*radius).toFloat(),
            (centreY+sin(angle60)*radius).toFloat())
        val lne30 = floatArrayOf(
            (centreX+cos(angle30)*radius).toFloat(),
            (centreY-sin(angle30)*radius).toFloat(),
            (centreX-cos(angle30)*radius).toFloat(),
            (centreY+sin(angle30)*radius).toFloat())
        val nwe60 = floatArrayOf(
            (centreX+cos(angle60)*radius).toFloat(),
            (centreY+sin(angle60)*radius).toFloat(),
            (centreX-cos(angle60)*radius).toFloat(),
            (centreY-sin(angle60)*radius).toFloat())
        val nwe30 = floatArrayOf(
            (centreX+cos(angle30)*radius).toFloat(),
            (centreY+sin(angle30)*radius).toFloat(),
            (centreX-cos(angle30)*radius).toFloat(),
            (centreY-sin(angle30)*radius).toFloat())

        canvas.drawLine(lne60[0], lne60[1], lne60[2], lne60[3], gridPaint)
        canvas.drawLine(lne30[0], lne30[1], lne30[2], lne30[3], gridPaint)
        canvas.drawLine(nwe30[0], nwe30[1], nwe30[2], nwe30[3], gridPaint)
        canvas.drawLine(nwe60[0], nwe60[1], nwe60[2], nwe60[3], gridPaint)

        val west = centreX-radius
        val east = centreX+radius

        canvas.drawLine(west, centreY, east, centreY, gridPaint)
        val north = centreY-radius
        val south = centreY+radius
        canvas.drawLine(centreX, north, centreX, south, gridPaint)

        // These label offsets are fixed pixel values and are not scaled by density.
        canvas.drawText("N", centreX, north-20f, labelPaint)
        canvas.drawText("S", centreX, south+40f, labelPaint)
        canvas.drawText("E", east+20f, centreY, labelPaint)
        canvas.drawText("W", west-20f, centreY, labelPaint)

        canvas.drawText("30°", lne60[0]+20f, lne60[1]-10f, labelPaint)
        canvas.drawText("60°", lne30[0]+20f, lne30[1], labelPaint)
        canvas.drawText("120°", nwe30[0]+25f, nwe30[1]+25f, labelPaint)
        canvas.drawText("150°", nwe60[0]+25f, nwe60[1]+25f, labelPaint)

        canvas.drawText("210°", lne60[2]-25f, lne60[3]+25f, labelPaint)
        canvas.drawText("240°", lne30[2]-25f, lne30[3]+25f, labelPaint)
        canvas.drawText("300°", nwe30[2]-25f, nwe30[3], labelPaint)
        canvas.drawText("330°", nwe60[2]-25f, nwe60[3]-10f, labelPaint)

        // Draw circles
        canvas.drawCircle(centreX, centreY, radius, gridPaint)
        // Ring radii follow the projection: the 30° elevation ring sits at cos 30° ≈ 0.866 of the
        // radius, so satellites at that elevation fall on it.
        canvas.drawCircle(centreX, centreY, (cos(Math.toRadians(30.0)) * radius).toFloat(), gridPaint)
        canvas.drawCircle(centreX, centreY, (cos(Math.toRadians(45.0)) * radius).toFloat(), gridPaint)
        canvas.drawCircle(centreX, centreY, (cos(Math.toRadians(60.0)) * radius).toFloat(), gridPaint)
        canvas.drawCircle(centreX, centreY, (cos(Math.toRadians(75.0)) * radius).toFloat(), gridPaint)

        // A 40 px wide rectangle sits just above the east axis, where the ring label is drawn
        // next.
        canvas.drawRect(
            centreX + (cos(Math.toRadians(30.0)) * radius).toFloat() - 20f,
            centreY - 20f,
            centreX + (cos(Math.toRadians(30.0)) * radius).toFloat() + 20f,
            centreY - 3,
            maskPaint)
        canvas.drawText(
            "30°",
            centreX + (cos(angle30) * radius).toFloat(),
            centreY - 5,
            labelPaint)
        canvas.drawRect(
            centreX + (cos(Math.toRadians(45.0)) * radius).toFloat() - 20f,
            centreY - 20f,
            centreX + (cos(Math.toRadians(45.0)) * radius).toFloat() + 20f,
            centreY - 3,
            maskPaint)
        canvas.drawText(
            "45°",
            centreX + (cos(Math.toRadians(45.0)) * radius).toFloat(),
            centreY - 5,
            labelPaint)
        canvas.drawRect(
            centreX + (cos(angle60) * radius).toFloat() - 20f,
            centreY - 20f,
            centreX + (cos(angle60) * radius).toFloat() + 20f,
            centreY - 3,
            maskPaint)
        canvas.drawText(
            "60°",
            centreX+(cos(angle60)*radius).toFloat(),
            centreY-5,
            labelPaint)
        canvas.drawRect(
            centreX + (cos(Math.toRadians(75.0)) * radius).toFloat() - 20f,
            centreY - 20f,
            centreX + (cos(Math.toRadians(75.0)) * radius).toFloat() + 20f,
            centreY - 3,
            maskPaint
        )
        canvas.drawText(
            "75°",
            centreX + (cos(Math.toRadians(75.0)) * radius).toFloat(),
            centreY - 5,
            labelPaint
        )

        // In the layout editor preview, only the grid and text are drawn, and satellite data is
        // not read.
        if (isInEditMode) return
        try {
            // Sorting by sortKey keeps the drawing order and the bar order stable from one frame
            // to the next.
            val satellites = GpsState.satellites.values.sortedBy { it.sortKey() }
            for (satellite in satellites) drawSatelliteSymbol(satellite, centreX, centreY, radius, canvas, satellitePaint)
            for (satellite in satellites) drawSatelliteLabel(satellite, centreX, centreY, radius, canvas, satellitePaint)

            if (showText) {
                // w is a Float, so an empty list gives Infinity rather than an exception; the loop
                // then does not run.
                val inviewWidth = w/satellites.size

                // Bar width is capped at 60·scale. For example, with w = 1080 and 30 satellites
                // each bar is 36 px, while 10 satellites would give 108 px, capped to 60.
                val inviewBarWidth = if(inviewWidth > 60f * getXHDPIscale())
                    60f * getXHDPIscale() else inviewWidth
                var barStart = 0f
                for (sat in satellites) {
                    // The bar height is SNR as a fraction of 100 of the available height, for
                    // example SNR 40 × 728 / 100 ≈ 291 px.
                    val barVerticalSize = sat.snr().toFloat() / 100f * inviewIconHeight
                    satellitePaint.color = getSignalColor(sat.isActive(), sat.snr())
                    val barEnd = barStart + inviewBarWidth
                    // Bars are inset 5 px on each side and end 2·textMargin above the bottom,
                    // which leaves room for the label and PRN rows below.
                    canvas.drawRect(
                        barStart + 5f,
                        h - barVerticalSize - 2 * textMargin,
                        barEnd - 5f,
                        h - 2 * textMargin,
                        satellitePaint
                    )
                    canvas.drawText(sat.label(), barStart + inviewBarWidth / 2f, h - textMargin, satellitePaint)
                    canvas.drawText(
                        sat.prn().toString(),
                        barStart + inviewBarWidth / 2f,
                        h - 4f,
                        satellitePaint
                    )
                    // The rounded SNR value is printed just above the top of its bar.
                    canvas.drawText(
                        sat.snr().roundToInt().toString(),
                        barStart + inviewBarWidth / 2f,
                        h - barVerticalSize - 4f - 2 * textMargin,
                        satellitePaint
                    )
                    barStart += inviewBarWidth
                }
            }
        }
        catch (e: Exception) {
            // Errors while drawing the satellites are ignored.
        }
    }

    /**
     * Gives the density relative to 320 dpi: 320 dpi gives 1.0 and 480 dpi gives 1.5. It reads the
     * application context, so the paint initialisers can call it while the view is being
     * constructed.
     */
    private fun getXHDPIscale(): Float {
        val displayMetrics = App.appContext.resources.displayMetrics
        val screenDensity = displayMetrics.densityDpi.toFloat()
        return screenDensity / 320
    }

    /**
     * invalidate schedules onDraw, which reads the current GpsState; like any View.invalidate, it
     * must be called on the UI thread.
     */
    fun refresh() {
        this.invalidate()
    }
}
