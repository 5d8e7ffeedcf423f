/*
 * Runs the track-recording sidebar. It binds its views, wires buttons to click-listener objects
 * that carry this fragment and an action code, shows the three recording thresholds read from
 * preferences, and proposes a free default track name. It joins TrackRecorder.listeners in
 * onViewCreated and leaves in onDestroyView, and every recorder callback funnels into
 * scheduleRefresh. binding is non-null only between onCreateView and onDestroyView, so each method
 * reads it once and returns early when it is null.
 */
package app.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.context.ProjectHelper
import app.geo.GeoUtils
import app.util.getDouble
import app.ui.binding.ColorPickerLayoutBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.DecimalFormat
import np.com.softwel.swmaps.R
import tracking.TrackRecorder
import tracking.TrackRecorderListener

class TrackRecorderSidebarFragment : SidebarFragment(), TrackRecorderListener {

    var binding: ColorPickerLayoutBinding? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_track_recorder_sidebar, container, false)
        // Bind the sidebar views; a missing view aborts with its resource name
        var missingId = R.id.btnClose
        // missingId is set before each lookup. When a lookup returns null, return@run leaves the
        // block with missingId naming that view, and the throw below reports it. Views that are
        // looked up but not kept only have to exist.
        run {
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose) ?: return@run
            missingId = R.id.btnColor
            val btnColor = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnColor) ?: return@run
            missingId = R.id.btnMaximize
            val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize) ?: return@run
            missingId = R.id.btnMinDistance
            val btnMinDistance = ViewBindings.findChildViewById<Button>(view, R.id.btnMinDistance) ?: return@run
            missingId = R.id.btnMinTime
            val btnMinTime = ViewBindings.findChildViewById<Button>(view, R.id.btnMinTime) ?: return@run
            missingId = R.id.btnPause
            val btnPause = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnPause) ?: return@run
            missingId = R.id.btnRecord
            val btnRecord = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnRecord) ?: return@run
            missingId = R.id.btnRequiredAccuracy
            val btnRequiredAccuracy = ViewBindings.findChildViewById<Button>(view, R.id.btnRequiredAccuracy) ?: return@run
            missingId = R.id.chkCenterMap
            val chkCenterMap = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkCenterMap) ?: return@run
            missingId = R.id.layoutRecord
            val layoutRecord = ViewBindings.findChildViewById<Group>(view, R.id.layoutRecord) ?: return@run
            missingId = R.id.lblAccuracyInfo
            val lblAccuracyInfo = ViewBindings.findChildViewById<TextView>(view, R.id.lblAccuracyInfo) ?: return@run
            missingId = R.id.lblLength
            val lblLength = ViewBindings.findChildViewById<TextView>(view, R.id.lblLength) ?: return@run
            missingId = R.id.lblLineColor
            ViewBindings.findChildViewById<TextView>(view, R.id.lblLineColor) ?: return@run
            missingId = R.id.lblSettingsTitle
            ViewBindings.findChildViewById<TextView>(view, R.id.lblSettingsTitle) ?: return@run
            missingId = R.id.lblStatus
            val lblStatus = ViewBindings.findChildViewById<TextView>(view, R.id.lblStatus) ?: return@run
            missingId = R.id.progressBar3
            ViewBindings.findChildViewById<ProgressBar>(view, R.id.progressBar3) ?: return@run
            missingId = R.id.textView68
            ViewBindings.findChildViewById<TextView>(view, R.id.textView68) ?: return@run
            missingId = R.id.txtRemarks
            val txtRemarks = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtRemarks) ?: return@run
            missingId = R.id.txtRemarksLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtRemarksLayout) ?: return@run
            missingId = R.id.txtTrackName
            val txtTrackName = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtTrackName) ?: return@run
            missingId = R.id.txtTrackNameLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtTrackNameLayout) ?: return@run

            // Reaching here means every lookup succeeded. Because run is inline, return root
            // returns from onCreateView itself, so the throw after the block runs only on a failed
            // lookup.
            val root = view as ConstraintLayout
            // The views are passed by position, so this order must match the
            // ColorPickerLayoutBinding constructor.
            binding = ColorPickerLayoutBinding(
                root, btnClose, btnColor, btnMaximize, btnMinDistance,
                btnMinTime, btnPause, btnRecord, btnRequiredAccuracy, chkCenterMap,
                layoutRecord, lblAccuracyInfo, lblLength, lblStatus, txtRemarks,
                txtTrackName
            )
            return root
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Removing the listener before dropping binding pairs with the add in onViewCreated.
        // Without it the recorder's list would keep this fragment and keep calling it after the
        // view is gone.
        TrackRecorder.listeners.remove(this)
        binding = null
        super.onDestroyView()
    }

    override fun getTitle(): String = "RecordTrack"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return

        // Setup Click Listeners
        binding.btnBack.setOnClickListener(TrackInfoClickListener(this, 0))
        binding.btnNext.setOnClickListener(MultiActionClickListener(1, this, binding))
        updateMaximizeIcon(binding.btnNext)
        binding.btnPrev.setOnClickListener(RecorderButtonListener(this))
        // Paints btnForward with the recorder's current color. onColorSelected in
        // TrackSettingListener repaints this same view after a new pick.
        binding.btnForward.setBackgroundColor(TrackRecorder.getTrackColor())
        binding.btnForward.setOnClickListener(TrackInfoClickListener(this, 1))
        (binding.checkBox as CheckBox).setChecked(
            ProjectHelper.getPreferences().getBoolean("TRACK_MOVE_MAP", true)
        )
        binding.btnApply.setOnClickListener(TrackInfoClickListener(this, 2))

        // Set Default Name
        if (!TrackRecorder.recording) {
            // A name is proposed only when no recording is in progress, so during a recording the
            // field is not overwritten.
            setDefaultTrackName()
        }

        // Add Listener
        val listeners = TrackRecorder.listeners
        if (!listeners.contains(this)) {
            listeners.add(this)
        }

        updateLabels()

        (binding.checkBox as CheckBox).setOnCheckedChangeListener { _, isChecked ->
            val prefs = ProjectHelper.getPreferences()
            // This listener is attached after the setChecked call above, so restoring the saved
            // value does not trigger a write back. TRACK_MOVE_MAP defaults to true.
            prefs.edit().putBoolean("TRACK_MOVE_MAP", isChecked).apply()
        }

        binding.primaryButton.setOnClickListener(TrackInfoClickListener(this, 3))
        binding.secondaryButton.setOnClickListener(TrackInfoClickListener(this, 4))
        binding.tertiaryButton.setOnClickListener(TrackInfoClickListener(this, 5))

        val minTime = ProjectHelper.getPreferences().getDouble("TRACK_MIN_TIME", 1.0)
        (binding.secondaryButton as Button).text = getString(R.string.min_time_period_between_points_value, "${ distanceFormat.format(minTime) }s")

        // Requests one refresh after setup, so the screen shows the recorder's current state
        // without waiting for a callback.
        scheduleRefresh()
    }

    // Listens for state changes from the Recorder
    override fun onStateChanged() {
        // All five recorder callbacks do the same thing: post one refresh through scheduleRefresh.
        scheduleRefresh()
    }

    override fun onColorChanged() {
        scheduleRefresh()
    }

    override fun onPointAdded() {
        scheduleRefresh()
    }

    override fun onRecordingStarted() {
        scheduleRefresh()
    }

    override fun onRecordingStopped() {
        scheduleRefresh()
    }


    /**
     * Picks the first "Track N", counting from 1, that no saved track in the open project uses.
     * For example, existing "Track 1", "Track 2" and "Track 4" give "Track 3".
     */
    fun setDefaultTrackName() {
        val binding = binding ?: return // Safety check
        try {
            // Fetch tracks from the active project
            val project = LoadingDialogs.openProject.value ?: run {
                GeoUtils.openLastProject()
                LoadingDialogs.openProject.value!!
            }
            val list = GeoUtils.loadTracks(project)

            // Extract existing names to check against
            val existingNames = list.map { it.name }

            var i = 1
            // Increment until we find a name that isn't used
            while (existingNames.contains("Track $i")) {
                i++
            }

            // Set the text
            (binding.seekBar as TextInputEditText).setText("Track $i")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Prints at least one and at most three decimals, for example 0.0 as "0.0" and 1.23456 as
     * "1.235". It is declared below the methods but initialized at construction, so it is ready
     * before onViewCreated uses it.
     */
    val distanceFormat = DecimalFormat("0.0##")
    /**
     * Rebuilds the three threshold button texts from preferences. The defaults are 0.0 for
     * distance and 1.0 for time, shown as "0.0m" and "1.0s".
     */
    fun updateLabels() {
        val binding = binding ?: return // Safety check

        val minDist = ProjectHelper.getPreferences().getDouble("TRACK_MIN_DIST", 0.0)
        (binding.primaryButton as Button).text = getString(R.string.min_distance_between_points_value, "${ distanceFormat.format(minDist) }m")

        val minTime = ProjectHelper.getPreferences().getDouble("TRACK_MIN_TIME", 1.0)
        (binding.secondaryButton as Button).text = getString(R.string.min_time_period_between_points_value, "${ distanceFormat.format(minTime) }s")

        // Double.MAX_VALUE means no accuracy requirement. It is both the default and the value
        // TrackSettingListener stores when the setting is disabled, and it is shown as "∞" instead
        // of a huge number.
        val minAcc = ProjectHelper.getPreferences().getDouble("TRACK_MIN_ACCURACY", Double.MAX_VALUE)
        if (minAcc == Double.MAX_VALUE) {
            (binding.tertiaryButton as Button).text = getString(R.string.required_accuracy_value, "∞")
        } else {
            (binding.tertiaryButton as Button).text = getString(R.string.required_accuracy_value, "${ distanceFormat.format(minAcc) }m")
        }
    }


    /**
     * Posts a TaskRunnable with this fragment and code 3 to the UI thread, so recorder callbacks
     * update views there whatever thread they arrive on. When the fragment has no activity,
     * nothing is posted.
     */
    fun scheduleRefresh() {
        // Update UI on MainThread
        activity?.runOnUiThread(androidx.constraintlayout.helper.widget.TaskRunnable(this, 3))
    }
}
