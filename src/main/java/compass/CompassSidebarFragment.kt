/*
 * Shows the device heading in whole degrees and as one of eight compass points. The fragment
 * registers itself with CompassSensor in onResume and unregisters in onPause. Each bearing
 * callback posts the label update through lblHeading, so once the view is gone nothing is posted
 * or drawn.
 */
package compass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.callbacks.SidebarFragment
import app.gnss.CompassSensor
import app.gnss.LocationObserver
import np.com.softwel.swmaps.R
import kotlin.math.roundToInt

/**
 * Sidebar showing the device heading: the compass bearing that CompassSensor computes from the
 * orientation sensors, in degrees from north and as a compass point. It listens only while
 * resumed.
 */
class CompassSidebarFragment : SidebarFragment(), LocationObserver {

    /**
     * Null before onCreateView and after onDestroyView. The posted update reads them again on the
     * main thread.
     */
    private var lblHeading: TextView? = null
    private var lblDirection: TextView? = null

    override fun getTitle() = "Compass"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_compass_sidebar, container, false)
        lblHeading = view.findViewById(R.id.lblHeading)
        lblDirection = view.findViewById(R.id.lblDirection)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            listener?.closeSidebarFragment(true)
        }
        return view
    }

    override fun onDestroyView() {
        lblHeading = null
        lblDirection = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        CompassSensor.addBearingListener(this)
    }

    override fun onPause() {
        // Removal holds the lock on CompassSensor.listeners, so it does not overlap other code
        // synchronized on that collection.
        synchronized(CompassSensor.listeners) { CompassSensor.listeners.remove(this) }
        super.onPause()
    }

    override fun onBearingChanged(bearing: Double) {
        // roundToInt then % 360 turns 359.6 into 0 rather than 360.
        val degrees = bearing.roundToInt() % 360
        // Sensor events may come off the main thread; the labels are set on it.
        lblHeading?.post {
            lblHeading?.text = "$degrees°"
            // Adding 22 moves each sector's start back by 22 degrees. For example, 350 gives 372 %
            // 360 = 12, index 0, N, and 23 gives 45, index 1, NE.
            lblDirection?.text = POINTS[((degrees + 22) % 360) / 45]
        }
    }

    companion object {
        /** Compass points, each covering 45° centred on its direction. */
        private val POINTS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    }
}
