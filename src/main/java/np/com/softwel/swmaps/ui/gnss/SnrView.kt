/*
 * Draws a bar chart of satellite signal strength, one bar of width barWidth per entry in
 * currentState.satellites. Bars run left to right in the order ItemComparator(1) sorts them. Each
 * bar's length is peakSnr() scaled against 70 and coloured by the satellite's signal colour, with
 * the SNR value above and the constellation code and PRN below. onMeasure asks for barWidth per
 * satellite, so the count read at measure time sets the width.
 */
package np.com.softwel.swmaps.ui.gnss

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import app.map.ItemComparator

import app.gnss.GnssFix
import app.gnss.LocationSource
import app.gnss.GnssLocationSource
import app.gnss.GnssManager
import app.gnss.LocationManager2

import kotlin.math.min
import kotlin.math.roundToInt

import app.util.DisplayScale

class SnrView(context: Context, attrs: AttributeSet) : View(context, attrs)
{
    /**
     * Horizontal space given to each satellite, 30 px at scale 1.
     */
    val barWidth = 30 * DisplayScale.scale()
    val barPaint = Paint()

    /**
     * Assigning this neither redraws nor re-measures the view; onDraw and onMeasure read it only
     * when the framework calls them.
     */
    var currentState = GnssFix(LocationSource.InternalGnss)

    init {
        barPaint.color = Color.argb(255, 40, 142, 225)
        barPaint.textSize = 16 * DisplayScale.scale()
        barPaint.style = Paint.Style.FILL
        barPaint.textAlign = Paint.Align.CENTER
        barPaint.isFakeBoldText = true
        barPaint.isAntiAlias=true
        barPaint.strokeWidth = 6F * DisplayScale.scale()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(0) // transparent needed

        var x = 0F
        val maxSnr = 70F
        for (satellite in currentState.satellites.values.sortedWith(ItemComparator(1)))
        {
            val barMargin = 18 * DisplayScale.scale()

            // The space for bars is the height minus two margins for the two text rows below, the
            // SNR text height and 4 px.
            val barHeight = height - barMargin*2 - barPaint.textSize - 4F

            // Bar length scales peak SNR against 70 and is capped at full height. In a 240 px view at scale 1
            // barHeight is 184, so SNR 35 gives 92 px, and 70 or more gives 184 px.
            val topY = barHeight* min(1F,satellite.peakSnr().toFloat()/maxSnr)

            // Same colour-scheme choice as the sky plot: it checks the external source when
            // connected, otherwise the internal fix tracker.
            val useLowAccuracyColorScheme = !(if (LocationManager2.isExternalGnssConnected()) GnssManager.gnssSource else GnssLocationSource.fixTracker).sentenceSeen
            val color = satellite.getSignalColor(useLowAccuracyColorScheme)
            barPaint.color = color

            // Each bar rises from a baseline two margins above the bottom. The 5 px insets on each
            // side leave a gap between neighbouring bars.
            canvas.drawRect(x+5,height-topY-barMargin*2,x+barWidth-5,height-barMargin*2, barPaint)

            // The constellation code goes on the first row under the bar, and the PRN on the
            // bottom row, 4 px from the edge.
            canvas.drawText(satellite.constellation, x + (barWidth) / 2, height - barMargin, barPaint)
            canvas.drawText(satellite.prn.toString(), x+(barWidth)/2,height-4F, barPaint)
            canvas.drawText(satellite.peakSnr().roundToInt().toString(), x + (barWidth) / 2, height-topY-4F-barMargin*2, barPaint)

            x += barWidth
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: 12 satellites at scale 2 give 60 × 12 = 720 px, so a scrolling parent can show
        // every bar. Height defaults to 100 px.
        val wantedWidth = (barWidth * currentState.satellites.size).toInt()
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var width = 0
        var height = 0

        when (widthMode) {
            MeasureSpec.EXACTLY -> width = widthSize
            MeasureSpec.AT_MOST -> width = Math.min(wantedWidth, widthSize)
            else -> width = wantedWidth
        }

        when (heightMode) {
            MeasureSpec.EXACTLY -> height = heightSize
            MeasureSpec.AT_MOST -> height = Math.min(100, heightSize)
            else -> height = 100
        }

        setMeasuredDimension(width, height)
    }
}
