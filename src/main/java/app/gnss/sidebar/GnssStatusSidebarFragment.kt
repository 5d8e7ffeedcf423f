/*
 * Shows a sidebar panel that renders the latest GNSS fix as labelled text rows, projected
 * coordinates included, and keeps it live while the fragment is resumed. onCreateView inflates the
 * layout and builds the binding. onViewCreated wires the buttons, paints the last known fix, and
 * observes receiver data rate, log file state and battery level. onResume and onPause add and
 * remove the fragment as a location listener, and each fix arrives through onLocationChanged, is
 * posted to the main thread and handed to updateStatus, which rewrites most rows from that fix.
 * The nullable binding is the shared state: it exists only between onCreateView and onDestroyView,
 * and updateStatus does nothing outside that window.
 */
package app.gnss.sidebar

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.export.template.ClickHandler
import app.map.MultiActionClickListener
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.LocationSource
import app.gnss3.FixType
import app.ui.binding.GnssStatusSidebarBinding
import crs.Crs
import crs.UtmAutoCrs
import data.recording.FileRecorder
import java.text.DateFormat
import java.util.TimeZone
import np.com.softwel.swmaps.R

class GnssStatusSidebarFragment : LocationListener2, SidebarFragment() {
    /**
     * Projection used for the X and Y rows. It is fixed once at construction from the open
     * project's projection, falling back to UtmAutoCrs when there is no open project or it has no
     * projection, so an existing fragment does not follow a later projection change.
     */
    val crs: Crs
    /**
     * Non-null only while the view exists: set in onCreateView and cleared in onDestroyView, so
     * callers must null-check it rather than assume the view is alive.
     */
    var binding: GnssStatusSidebarBinding? = null

    init {
        crs = LoadingDialogs.openProject.value?.projection?.value ?: UtmAutoCrs()
    }

    fun isOverlay(): Boolean {
        return false
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val v = layoutInflater.inflate(R.layout.fragment_gnss_status_sidebar, viewGroup, false)
        // binds every child view; the id of the first missing one is reported
        var missingId = R.id.btnClose
        // The labelled run block works as an early exit: each lookup that finds nothing jumps out
        // with return@bind, leaving missingId on the view that was absent. Only a complete set of
        // views reaches the binding constructor and the return inside the block.
        run bind@{
            val btnClose = ViewBindings.findChildViewById<ImageButton>(v, R.id.btnClose) ?: return@bind
            missingId = R.id.btnMaximize
            val btnMaximize = ViewBindings.findChildViewById<ImageButton>(v, R.id.btnMaximize) ?: return@bind
            missingId = R.id.lblAgeOfDifferential
            val lblAgeOfDifferential = ViewBindings.findChildViewById<TextView>(v, R.id.lblAgeOfDifferential) ?: return@bind
            missingId = R.id.lblBaselineLength
            val lblBaselineLength = ViewBindings.findChildViewById<TextView>(v, R.id.lblBaselineLength) ?: return@bind
            missingId = R.id.lblBatteryStatus
            val lblBatteryStatus = ViewBindings.findChildViewById<TextView>(v, R.id.lblBatteryStatus) ?: return@bind
            missingId = R.id.lblCompassBearing
            val lblCompassBearing = ViewBindings.findChildViewById<TextView>(v, R.id.lblCompassBearing) ?: return@bind
            missingId = R.id.lblDataRate
            val lblDataRate = ViewBindings.findChildViewById<TextView>(v, R.id.lblDataRate) ?: return@bind
            missingId = R.id.lblDate
            val lblDate = ViewBindings.findChildViewById<TextView>(v, R.id.lblDate) ?: return@bind
            missingId = R.id.lblEllipsoidalHt
            val lblEllipsoidalHt = ViewBindings.findChildViewById<TextView>(v, R.id.lblEllipsoidalHt) ?: return@bind
            missingId = R.id.lblFixType
            val lblFixType = ViewBindings.findChildViewById<TextView>(v, R.id.lblFixType) ?: return@bind
            missingId = R.id.lblGeoidHt
            val lblGeoidHt = ViewBindings.findChildViewById<TextView>(v, R.id.lblGeoidHt) ?: return@bind
            missingId = R.id.lblGpsBearing
            val lblGpsBearing = ViewBindings.findChildViewById<TextView>(v, R.id.lblGpsBearing) ?: return@bind
            missingId = R.id.lblHAccuracy
            val lblHAccuracy = ViewBindings.findChildViewById<TextView>(v, R.id.lblHAccuracy) ?: return@bind
            missingId = R.id.lblHdop
            val lblHdop = ViewBindings.findChildViewById<TextView>(v, R.id.lblHdop) ?: return@bind
            missingId = R.id.lblInstrumentModel
            val lblInstrumentModel = ViewBindings.findChildViewById<TextView>(v, R.id.lblInstrumentModel) ?: return@bind
            missingId = R.id.lblLat
            val lblLat = ViewBindings.findChildViewById<TextView>(v, R.id.lblLat) ?: return@bind
            missingId = R.id.lblLatError
            val lblLatError = ViewBindings.findChildViewById<TextView>(v, R.id.lblLatError) ?: return@bind
            missingId = R.id.lblLocationSource
            val lblLocationSource = ViewBindings.findChildViewById<TextView>(v, R.id.lblLocationSource) ?: return@bind
            missingId = R.id.lblLogStatus
            val lblLogStatus = ViewBindings.findChildViewById<TextView>(v, R.id.lblLogStatus) ?: return@bind
            missingId = R.id.lblLon
            val lblLon = ViewBindings.findChildViewById<TextView>(v, R.id.lblLon) ?: return@bind
            missingId = R.id.lblLonError
            val lblLonError = ViewBindings.findChildViewById<TextView>(v, R.id.lblLonError) ?: return@bind
            missingId = R.id.lblMslHt
            val lblMslHt = ViewBindings.findChildViewById<TextView>(v, R.id.lblMslHt) ?: return@bind
            missingId = R.id.lblPdop
            val lblPdop = ViewBindings.findChildViewById<TextView>(v, R.id.lblPdop) ?: return@bind
            missingId = R.id.lblReferenceStationId
            val lblReferenceStationId = ViewBindings.findChildViewById<TextView>(v, R.id.lblReferenceStationId) ?: return@bind
            missingId = R.id.lblSatInUse
            val lblSatInUse = ViewBindings.findChildViewById<TextView>(v, R.id.lblSatInUse) ?: return@bind
            missingId = R.id.lblSatInView
            val lblSatInView = ViewBindings.findChildViewById<TextView>(v, R.id.lblSatInView) ?: return@bind
            missingId = R.id.lblSpeed
            val lblSpeed = ViewBindings.findChildViewById<TextView>(v, R.id.lblSpeed) ?: return@bind
            missingId = R.id.lblTime
            val lblTime = ViewBindings.findChildViewById<TextView>(v, R.id.lblTime) ?: return@bind
            missingId = R.id.lblVAccuracy
            val lblVAccuracy = ViewBindings.findChildViewById<TextView>(v, R.id.lblVAccuracy) ?: return@bind
            missingId = R.id.lblVdop
            val lblVdop = ViewBindings.findChildViewById<TextView>(v, R.id.lblVdop) ?: return@bind
            missingId = R.id.lblX
            val lblX = ViewBindings.findChildViewById<TextView>(v, R.id.lblX) ?: return@bind
            missingId = R.id.lblY
            val lblY = ViewBindings.findChildViewById<TextView>(v, R.id.lblY) ?: return@bind
            // textView68 is not passed to the binding, but the layout must still contain it,
            // because its lookup aborts binding just like the others.
            missingId = R.id.textView68
            ViewBindings.findChildViewById<TextView>(v, R.id.textView68) ?: return@bind
            // The root is cast to ConstraintLayout, so the layout's root element must be one; any
            // other root type throws ClassCastException here.
            val binding = GnssStatusSidebarBinding(
                v as ConstraintLayout,
                btnClose, btnMaximize, lblAgeOfDifferential, lblBaselineLength, lblBatteryStatus,
                lblCompassBearing, lblDataRate, lblDate, lblEllipsoidalHt, lblFixType,
                lblGeoidHt, lblGpsBearing, lblHAccuracy, lblHdop, lblInstrumentModel,
                lblLat, lblLatError, lblLocationSource, lblLogStatus, lblLon,
                lblLonError, lblMslHt, lblPdop, lblReferenceStationId, lblSatInUse,
                lblSatInView, lblSpeed, lblTime, lblVAccuracy, lblVdop,
                lblX, lblY
            )
            this.binding = binding
            return binding.root
        }
        // Reached only after a failed lookup. For example, if lblHdop is absent, missingId was set
        // to R.id.lblHdop just before that lookup, so the message names that id's resource name.
        val resourceName = v.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Cleared before super so that updates already queued with runOnUiThread find no binding
        // and return early in updateStatus.
        binding = null
        super.onDestroyView()
    }

    override fun getTitle(): String {
        return "GnssStatus"
    }

    override fun onPause() {
        // Stops fix delivery while the fragment is not in the foreground; it pairs with the
        // registration in onResume, so the listener is added and removed once per resume cycle.
        LocationManager2.removeLocationListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Fixes delivered from here on reach onLocationChanged; the last known fix is painted
        // separately in onViewCreated so the panel is not blank until the first new fix.
        LocationManager2.addLocationListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the binding is null, none of the click listeners or observers below are installed.
        val b = binding ?: return
        val btnMaximize: ImageButton = b.btnMaximize
        b.btnClose.setOnClickListener(ClickHandler(this, ClickHandler.CLOSE_GNSS_STATUS_SIDEBAR))
        btnMaximize.setOnClickListener(MultiActionClickListener(3, this, b))
        updateMaximizeIcon(btnMaximize)
        // Paints the last known fix right away; onViewCreated already runs on the main thread, and
        // runOnUiThread then runs the block immediately. Nothing is drawn when no location is
        // known yet.
        requireActivity().runOnUiThread(Runnable {
            LocationManager2.getLastLocation()?.let { updateStatus(it) }
        })
        // receiverDataRate holds the bytes received in the last second.
        GnssManager.receiverDataRate.observe(viewLifecycleOwner, {
            b.lblDataRate.text = getString(R.string.data_rate_1, it)
        })
        // Like the data-rate observer, these are tied to viewLifecycleOwner, so they stop when the
        // view is destroyed and never write through the captured binding b afterwards.
        FileRecorder.status.observe(viewLifecycleOwner, {
            b.lblLogStatus.text = getString(R.string.log_file_status, it)
        })
        // This observer and the status observer both write lblLogStatus, so the row shows
        // whichever of the two values changed last.
        FileRecorder.bytesWritten.observe(viewLifecycleOwner, {
            b.lblLogStatus.text = getString(
                R.string.log_file_size,
                Formatter.formatShortFileSize(requireContext(), it)
            )
        })
        // The battery row is hidden when the primary receiver is not connected or the level is
        // zero or below. updateStatus applies the same rule on each external-GNSS fix and treats a
        // missing value as -1, which also hides the row.
        GnssManager.batteryLevel.observe(viewLifecycleOwner, {
            val hasSignal = it > 0
            b.lblBatteryStatus.isGone = !GnssManager.isPrimaryConnected() || !hasSignal
        })
    }

    override fun onLocationChanged(location: GnssFix) {
        // updateStatus must run on the main thread, so each fix is posted there. requireActivity
        // throws IllegalStateException if a fix arrives while the fragment is not attached.
        requireActivity().runOnUiThread {
            updateStatus(location)
        }
    }

    /**
     * Populates the details of the GnssFix into the status panel.
     * This must be only called from the main thread.
     * @param location Location update in Lat Long
     */
    fun updateStatus(location: GnssFix?) {
        // Returns when the view has been destroyed, for example when a posted update runs after
        // onDestroyView, or when there is no fix yet.
        val b = binding ?: return
        if (location == null) return
        // Row visibility depends on the source. An external receiver shows the model and data-rate
        // rows, and the log row when recording. An external app reuses the model row for its
        // provider name. Any other source hides all three rows.
        val isUsingExternalGnssReceiver = location.source == LocationSource.ExternalGnss
        if (isUsingExternalGnssReceiver) {
            b.lblInstrumentModel.isVisible = true
            b.lblDataRate.isVisible = true

            // The log row appears only while FileRecorder has an output.
            b.lblLogStatus.isGone = FileRecorder.output == null
            b.lblBatteryStatus.isGone = !GnssManager.isPrimaryConnected() ||
                (GnssManager.batteryLevel.value ?: -1) <= 0
            // The row shows N/A when no instrument model has been reported.
            val m = GnssManager.instrumentModel.value
            b.lblInstrumentModel.text = getString(
                R.string.instrument_model_1,
                m?.instrumentName ?: "N/A"
            )
        } else if (location.source == LocationSource.ExternalApp) {
            b.lblInstrumentModel.isVisible = true
            b.lblInstrumentModel.text = getString(R.string.provider_1, location.provider)
            b.lblDataRate.isGone = true
            b.lblLogStatus.isGone = true
        } else {
            b.lblInstrumentModel.isGone = true
            b.lblDataRate.isGone = true
            b.lblLogStatus.isGone = true
        }
        // The when is used as an expression and has no else, so it must cover every
        // LocationSource. Adding a source requires a new branch here.
        val source = when (location.source) {
            LocationSource.Network -> getString(R.string.loc_network)
            LocationSource.InternalGnss -> getString(R.string.loc_int_gnss)
            LocationSource.ExternalGnss -> getString(R.string.loc_ext_gnss)
            LocationSource.ExternalApp -> getString(R.string.loc_ext_app)
        }
        b.lblLocationSource.text = getString(R.string.location_source_1, source)
        // New formatters on each call, both set to UTC, so the date and time rows show the fix
        // timestamp in UTC in the default locale's style, whatever the device time zone is.
        val dateFormat = DateFormat.getDateInstance()
        val timeFormat = DateFormat.getTimeInstance()
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        b.lblFixType.text = getString(R.string.fix_type_1, location.fixType.label)
        b.lblDate.text = getString(R.string.date_1, dateFormat.format(location.timestamp))
        b.lblTime.text = getString(R.string.time_1, timeFormat.format(location.timestamp))
        val latitude = location.latitude
        val longitude = location.longitude
        // An invalid fix still shows its raw latitude and longitude, but X and Y become '-' and
        // the projection through crs is skipped.
        val suppress = location.fixType == FixType.Invalid

        val (ltext, lngText) = UnitFormatter.formatLatLngPair(latitude, longitude, true)
        b.lblLat.text = getString(R.string.latitude_1, ltext)
        b.lblLon.text = getString(R.string.longitude_1, lngText)
        if (suppress) {
            b.lblX.text = getString(R.string.x_1, "-")
            b.lblY.text = getString(R.string.y_1, "-")
        } else {
            val (x, y) = UnitFormatter.formatProjectedPair(
                latitude, longitude, crs
            )
            b.lblX.text = getString(R.string.x_1, x)
            b.lblY.text = getString(R.string.y_1, y)
        }
        b.lblEllipsoidalHt.text = getString(
            R.string.ellipsoidal_ht_1,
            UnitFormatter.formatAltitude(location.altitude)
        )
        b.lblMslHt.text = getString(
            R.string.altitude_msl_1,
            UnitFormatter.formatAltitude(location.mslHeight)
        )
        b.lblGeoidHt.text = getString(
            R.string.geoid_ht_1,
            UnitFormatter.formatAltitude(location.undulation)
        )
        b.lblSpeed.text = getString(R.string.speed_1, UnitFormatter.formatSpeed(location.speed))
        // A negative bearing is shown as N/A, while a bearing of 0 is formatted like any other
        // value.
        if (location.bearing >= 0) {
            b.lblGpsBearing.text = getString(
                R.string.bearing_1,
                UnitFormatter.formatBearing(location.bearing)
            )
        } else {
            b.lblGpsBearing.text = getString(R.string.bearing_1, "N/A")
        }
        b.lblCompassBearing.text = getString(
            R.string.compass_bearing_1,
            UnitFormatter.formatBearing(location.compassBearing)
        )
        // The in-view count is the size of the fix's satellite list, while the in-use count comes
        // from a separate field on the fix.
        b.lblSatInView.text = getString(R.string.satellites_in_view_1, location.satellites.size)
        b.lblSatInUse.text = getString(
            R.string.satellites_in_use_1,
            location.satellitesInUse
        )
        b.lblPdop.text = getString(R.string.pdop_1, UnitFormatter.twoDecimalFormat.format(location.pdop))
        b.lblHdop.text = getString(R.string.hdop_1, UnitFormatter.twoDecimalFormat.format(location.hdop))
        b.lblVdop.text = getString(R.string.vdop_1, UnitFormatter.twoDecimalFormat.format(location.vdop))
        val le = location.latitudeError
        val lonErr = location.longitudeError
        val he = location.horizontalAccuracy
        val ve = location.verticalAccuracy
        // The latitude, longitude and horizontal values must be strictly positive to be shown, but
        // a vertical accuracy of exactly 0 is formatted. For example, ve = 0.0 gives a distance,
        // while he = 0.0 gives N/A.
        val latErrorStr = if (le > 0) UnitFormatter.formatDistance(le) else "N/A"
        val lngErrorStr = if (lonErr > 0) UnitFormatter.formatDistance(lonErr) else "N/A"
        val hErrorStr = if (he > 0) UnitFormatter.formatDistance(he) else "N/A"
        val vErrorStr = if (ve >= 0) UnitFormatter.formatDistance(ve) else "N/A"
        b.lblLatError.text = getString(R.string.lat_error_1, latErrorStr)
        b.lblLonError.text = getString(R.string.lon_error_1, lngErrorStr)
        b.lblHAccuracy.text = getString(R.string.horz_accuracy_1, hErrorStr)
        b.lblVAccuracy.text = getString(R.string.vert_accuracy_1, vErrorStr)
        // The three differential rows are filled only when the age is above zero. Otherwise all
        // three show N/A, including the baseline even if the fix carries one.
        if (location.diffAge > 0) {
            val diffAgeStr =
                UnitFormatter.oneDecimalFormat.format(location.diffAge).toString() + "s"
            b.lblAgeOfDifferential.text = getString(
                R.string.age_of_differential_1,
                diffAgeStr
            )
            b.lblReferenceStationId.text = getString(
                R.string.ref_station_id_1,
                location.diffStationId
            )
            val baselen = location.baselineLength
            // Within a differential fix, a baseline of zero or less shows N/A. Positive values go
            // through formatDistanceUnit rather than the formatDistance used for the error rows.
            if (baselen > 0) {
                val baseLenStr = UnitFormatter.formatDistanceUnit(baselen)
                b.lblBaselineLength.text = getString(
                    R.string.baseline_length_1,
                    baseLenStr
                )
            } else {
                b.lblBaselineLength.text = getString(R.string.baseline_length_1, "N/A")
            }
        } else {
            b.lblAgeOfDifferential.text = getString(R.string.age_of_differential_1, "N/A")
            b.lblReferenceStationId.text = getString(R.string.ref_station_id_1, "N/A")
            b.lblBaselineLength.text = getString(R.string.baseline_length_1, "N/A")
        }
    }
}
