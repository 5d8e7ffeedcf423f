/*
 * Tilt sensor sidebar panel that shows the slant-corrected position, its error estimates and the
 * tilt calibration state, with controls for tilt correction and instrument height. Location fixes
 * come from LocationManager2 between onResume and onPause. Slant and status callbacks come through
 * GnssManager.listeners, which the fragment joins in onViewCreated and leaves in onDestroyView.
 * showSlantData and showCalibrationStatus return early once the binding is gone, and with null
 * input they fall back to placeholder text, which refreshEmptyValues uses to clear stale views.
 * The instrument height moves in both directions through the antennaHeight LiveData.
 */
package app.gnss.sidebar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.helper.widget.TaskRunnable
import androidx.constraintlayout.motion.widget.DispatchRunnable
import androidx.core.content.ContextCompat
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.export.template.ClickHandler
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.map.CheckChangeDispatcher
import app.tilt.CorrectionInfo
import app.tilt.SlantListener
import app.tilt.TiltStatus
import app.tilt.TiltStatus2
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.databinding.FragmentTiltSensorSidebarBinding

class TiltSensorSidebarFragment : SidebarFragment(), LocationListener2, SlantListener {

    var binding: FragmentTiltSensorSidebarBinding? = null
    var lastLocation: GnssFix? = null
    override fun getTitle() = "TiltSensor"
    val pointMarkerScale = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTiltSensorSidebarBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Leaving the listener set before the binding is cleared stops new callbacks; any already
        // posted to the UI thread end in the binding null check.
        synchronized(GnssManager.listeners) { GnssManager.listeners.remove(this) }
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        LocationManager2.removeLocationListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        LocationManager2.addLocationListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return

        b.btnClose.setOnClickListener(ClickHandler(this, 3))
        // The fragment-first constructor makes this listener toggle the sidebar width instead of
        // applying the height.
        b.btnMaximize.setOnClickListener(ButtonClickListener(this, b))
        updateMaximizeIcon(b.btnMaximize)
        requireActivity().runOnUiThread(TaskRunnable(this, 6))
        // The checked state is set before the listener is attached, so filling in the initial
        // value does not fire the change handler.
        b.chkEnableTiltCorrection.isChecked = GnssManager.isTiltCompEnabled()
        b.chkEnableTiltCorrection.setOnCheckedChangeListener(CheckChangeDispatcher(this, 1))
        // The binding-first constructor makes this listener apply the typed instrument height.
        b.btnApplyInstrumentHt.setOnClickListener(ButtonClickListener(b, this))

        // Bound to viewLifecycleOwner, so it stops when the view is destroyed; it also shows the
        // current value on start, and a null height shows as 0.
        GnssManager.antennaHeight.observe(viewLifecycleOwner) { height ->
            b.txtInstrumentHeight.setText(UnitFormatter.threeDecimalFormat.format(height ?: 0.0))
        }
        // Registered last, so slant and status callbacks only arrive once every view and listener
        // is set up.
        synchronized(GnssManager.listeners) { GnssManager.listeners.add(this) }

    }

    fun showSlantData(data: CorrectionInfo?) {
        val b = binding ?: return
        val azimuthBox: TextView = b.lblSlantAzimuth
        val elevationBox: TextView = b.lblSlantElevation
        val altErr: TextView = b.lblHeightError
        val lonErr: TextView = b.lblLonError
        val latErr: TextView = b.lblLatError
        val ellipsoid: TextView = b.lblEllipsoidalHt
        val lonBar: TextView = b.lblLon
        val latBar: TextView = b.lblLat

        // Null data shows "-" in every field and also clears the tilt bubble below.
        if (data == null) {
            latBar.text = getString(R.string.lat_1, "-")
            lonBar.text = getString(R.string.lon_1, "-")
            ellipsoid.text = getString(R.string.elv_1, "-")
            latErr.text = getString(R.string.lat_error_1, "-")
            lonErr.text = getString(R.string.lon_error_1, "-")
            altErr.text = getString(R.string.height_error_1, "-")
            azimuthBox.text = getString(R.string.slant_azimuth_1, "-")
            elevationBox.text = getString(R.string.slant_elevation_1, "-")

        } else {
            // The returned pair holds the latitude text in first and the longitude text in second.
            val lat = UnitFormatter.formatLatLngPair(data.latitude, data.longitude, true)
            latBar.text = getString(R.string.lat_1, lat.first)
            lonBar.text = getString(R.string.lon_1, lat.second)
            ellipsoid.text = getString(R.string.elv_1, UnitFormatter.formatAltitude(data.elevation))
            val latErr1 = UnitFormatter.formatDistance(data.latitudeError)
            val lonErr1 = UnitFormatter.formatDistance(data.longitudeError)
            val altErr1 = UnitFormatter.formatDistance(data.heightError)
            latErr.text = getString(R.string.lat_error_1, latErr1)
            lonErr.text = getString(R.string.lon_error_1, lonErr1)
            altErr.text = getString(R.string.height_error_1, altErr1)
            azimuthBox.text = getString(R.string.slant_azimuth_1, UnitFormatter.formatBearingPrecise(data.slantAzimuth))
            elevationBox.text = getString(R.string.slant_elevation_1, UnitFormatter.formatBearingPrecise(data.slantElevation))
        }

        b.tiltBubble.currentState = data
        // Setting currentState does not redraw the view on its own, so invalidate forces the
        // bubble to repaint.
        b.tiltBubble.invalidate()
    }

    fun showCalibrationStatus(status: TiltStatus?) {
        val b = binding ?: return
        val tiltCorrectionLbl: TextView = b.lblTiltCorrectionStatus
        val currentLeverHeight: TextView = b.lblCurrentLeverHeight
        val tiltCalibration: TextView = b.lblCalibrationProgress
        val slantStatus: TextView = b.lblSlantStatus

        // Null status shows "N/A", but the correction label below is still worked out as if the
        // state were WAITING.
        if (status == null) {
            slantStatus.text = getString(R.string.slant_status_1, "N/A")
            tiltCalibration.text = getString(R.string.calibration_progress_1, "N/A")
            currentLeverHeight.text = getString(R.string.lever_height_1, "N/A")

        } else {
            slantStatus.text = getString(R.string.slant_status_1, status.label)
            tiltCalibration.text = getString(R.string.calibration_progress_1, "${status.percent}%")
            currentLeverHeight.text = getString(R.string.lever_height_1, "${status.count}mm")
        }

        val state = status?.tiltState ?: TiltStatus2.WAITING
        // When compensation is disabled, the label reads off and uses label_color whatever the
        // state. When it is enabled, text and color follow the state.
        val lblText = if (!GnssManager.isTiltCompEnabled()) getString(R.string.tilt_correction_off)
                    else run { with(requireContext()) {
                        // This when has no else branch, so it must cover every TiltStatus2 entry,
                        // and any new entry needs a branch here.
                        when (state) {
                            TiltStatus2.WAITING -> getString(R.string.tilt_correction_waiting)
                            TiltStatus2.DISABLED, TiltStatus2.OFF, TiltStatus2.NOT_SUPPORTED -> getString(R.string.tilt_correction_off)
                            TiltStatus2.VERTICAL, TiltStatus2.STATIC -> getString(R.string.keep_survey_pole_vertical)
                            TiltStatus2.NO_LOCK, TiltStatus2.NO_GNSS_FIX -> getString(R.string.wait_for_rtk_fix)
                            TiltStatus2.ROCK, TiltStatus2.MOVE_1 -> getString(R.string.move_survey_pole)
                            TiltStatus2.INS_ERROR -> getString(R.string.tilt_status_ins_err)
                            TiltStatus2.FAST -> getString(R.string.rock_survey_pole_fast)
                            TiltStatus2.ON -> getString(R.string.tilt_correction_on)
                }} }
        tiltCorrectionLbl.text = lblText
        tiltCorrectionLbl.setTextColor(
            if (!GnssManager.isTiltCompEnabled()) ContextCompat.getColor(requireContext(), R.color.label_color)
            else state.textColor(requireContext())
        )
    }

    // Clears the tilt views whose data is missing from the latest fix
    fun refreshEmptyValues(location: GnssFix?) {
        // Each check is independent. A fix that has a correction but no errorEstimate resets only
        // the calibration fields to N/A. A null location resets both groups.
        if (location?.errorEstimate == null) {
            showCalibrationStatus(null)
        }
        if (location?.correction == null) {
            showSlantData(null)
        }
    }

    override fun onLocationChanged(location: GnssFix) {
        // The fix goes to DispatchRunnable together with this fragment, so any view work happens
        // on the UI thread.
        requireActivity().runOnUiThread(DispatchRunnable(10, this, location))
    }

    /**
     * These callbacks arrive on the GNSS threads, so the views are updated on the UI thread.
     */
    override fun onSlantAp(slantAP: CorrectionInfo) { activity?.runOnUiThread { showSlantData(slantAP) } }
    /**
     * activity?. drops the update if the fragment is detached. If it is attached, the show methods
     * still return early once the binding is null.
     */
    override fun onStatusUpdate(status: TiltStatus) { activity?.runOnUiThread { showCalibrationStatus(status) } }
}
