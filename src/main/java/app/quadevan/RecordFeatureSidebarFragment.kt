/*
 * Drives the record-feature sidebar. It inflates the layout into a binding built by hand, fills
 * the group, layer and feature spinners from the open project, and shows each incoming fix. Fixes
 * arrive through onLocationChanged, are optionally folded into averager, and become lastLocation;
 * createPoint turns lastLocation into a TrackPoint, and recordFeature saves it with its feature
 * row and attribute values. The spinners cascade: refreshLayerSpinner calls updateLayerInfo, which
 * reloads the feature spinner and the attribute form. The binding is shared by every method, and
 * each returns early once onDestroyView has cleared it.
 */
package app.quadevan

import android.content.ContentValues
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.layers.GenericListAdapter
import gnss.LocationState
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.callbacks.SidebarFragment
import databinding.RecordFeatureSidebarBinding
import app.db.AttributeDisplayMode
import app.db.GeometryType
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import form.AttributesViewModel
import app.geo.GeoUtils
import geodesy.GeodesicUtils
import app.files.GeoidManager
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.LocationSource
import app.gnss3.FixType
import app.context.ProjectHelper
import app.callbacks.ActionClickListener
import app.map4.MapViewModel
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.tilt.TiltStatus2
import tracking.FeatureTracking
import tracking.TrackingListener
import app.io.getStringColumn

import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * Sidebar for recording features on the selected layer. It listens for GNSS fixes, which it can
 * optionally average, and for tracking start and stop. It writes points inside a database
 * transaction.
 */
class RecordFeatureSidebarFragment : SidebarFragment(), LocationListener2, TrackingListener {

    /**
     * Activity-scoped. Used here to centre the camera and to refresh a layer's drawing after a
     * point is recorded.
     */
    val layerViewModel: MapViewModel by activityViewModels()
    /**
     * Activity-scoped, so the layer id, feature id, selected group and lock state outlive this
     * fragment's view.
     */
    val attributesViewModel: AttributesViewModel by activityViewModels()
    /**
     * Set in onCreateView and cleared in onDestroyView. A null value means there is no view, and
     * the methods below then return early.
     */
    var binding: RecordFeatureSidebarBinding? = null
    /**
     * Holds the layers listed in spnLayers. getSelectedLayer indexes its items by the spinner
     * position, so the two must be replaced together.
     */
    var layerAdapter: GenericListAdapter? = null
    /**
     * Group names, with "[ALL]" at index 0.
     */
    var groupAdapter: ArrayAdapter<String>? = null

    /**
     * Features of the selected layer, rebuilt by refreshFeatureSpinner. getSelectedFeature reads
     * the chosen one from it.
     */
    var featureAdapter: ArrayAdapter<Feature>? = null
    /**
     * The current attribute form. recordFeature saves its values inside the recording transaction,
     * and refreshAttributeFragment replaces it or points it at another feature.
     */
    var attributeFragment: AttributeListFragment? = null
    /**
     * The fix that createPoint records: the averager's fix while averaging, otherwise a copy of
     * the latest fix. It is null until the first fix arrives, so recording before then creates
     * nothing.
     */
    var lastLocation: GnssFix? = null

    /**
     * Running average of the incoming fixes while averaging is checked. It starts as an empty
     * internal-GNSS single fix, and reset() after each recorded point starts it over.
     */
    val averager = LocationState().apply {
        // The first fix from a different source replaces this seed through setLocation. A fix from
        // the internal receiver is compared against the Single fix type instead.
        location = GnssFix(LocationSource.InternalGnss)
        fixType = FixType.Single
    }
    /**
     * Inflates the layout without attaching it and fills the binding by hand. A required id
     * missing from the layout throws before any binding exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_record_feature_sidebar, container, false)

        // Every listed child view is required; a missing one is reported by its resource name.
        fun <T : View> findRequired(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )

        // Looked up only so that a layout lacking this view fails here, with its resource name.
        findRequired<FrameLayout>(R.id.attributeFragmentContainer)
        val btnClose = findRequired<ImageButton>(R.id.btnClose)
        val btnCloseRecord = findRequired<ImageButton>(R.id.btnCloseRecord)
        val btnDraw = findRequired<ImageButton>(R.id.btnDraw)
        val btnGnssTilt = findRequired<Button>(R.id.btnGnssTilt)
        val btnLockAttributes = findRequired<ImageButton>(R.id.btnLockAttributes)
        val btnMaximize = findRequired<ImageButton>(R.id.btnMaximize)
        val btnMaximizeRecord = findRequired<ImageButton>(R.id.btnMaximizeRecord)
        val btnMinimize = findRequired<ImageButton>(R.id.btnMinimize)
        val btnRecord = findRequired<ImageButton>(R.id.btnRecord)
        val btnRefresh = findRequired<ImageButton>(R.id.btnRefresh)
        val btnTrack = findRequired<ImageButton>(R.id.btnTrack)
        val chkAveraging = findRequired<CheckBox>(R.id.chkAveraging)
        val layoutRecord = findRequired<ConstraintLayout>(R.id.layoutRecord)
        val lblAccuracy = findRequired<TextView>(R.id.lblAccuracy)
        val lblElevation = findRequired<TextView>(R.id.lblElevation)
        val lblElevationTitle = findRequired<TextView>(R.id.lblElevationTitle)
        val lblFeatureType = findRequired<TextView>(R.id.lblFeatureType)
        val lblFix = findRequired<TextView>(R.id.lblFix)
        val lblGroup = findRequired<TextView>(R.id.lblGroup)
        val lblLatitude = findRequired<TextView>(R.id.lblLatitude)
        val lblLayer = findRequired<TextView>(R.id.lblLayer)
        val lblLayerName = findRequired<TextView>(R.id.lblLayerName)
        val lblLongitude = findRequired<TextView>(R.id.lblLongitude)
        val lblNextPointID = findRequired<TextView>(R.id.lblNextPointID)
        val lblRecordTitle = findRequired<TextView>(R.id.lblRecordTitle)
        val lblTracking = findRequired<TextView>(R.id.lblTracking)
        val rdoExisting = findRequired<RadioButton>(R.id.rdoExisting)
        findRequired<RadioGroup>(R.id.rdoGroup)
        val rdoNew = findRequired<RadioButton>(R.id.rdoNew)
        val recordLineLayout = findRequired<LinearLayout>(R.id.recordLineLayout)
        val recordPointLayout = findRequired<LinearLayout>(R.id.recordPointLayout)
        // The root is cast, so a layout whose root is not a ConstraintLayout throws here.
        val root = view as ConstraintLayout
        val scrollView3 = findRequired<ScrollView>(R.id.scrollView3)
        val spnFeatures = findRequired<Spinner>(R.id.spnFeatures)
        val spnLayerGroup = findRequired<Spinner>(R.id.spnLayerGroup)
        val spnLayers = findRequired<Spinner>(R.id.spnLayers)
        // These labels are checked for presence but not kept in the binding.
        findRequired<TextView>(R.id.textView12)
        findRequired<TextView>(R.id.textView13)
        findRequired<TextView>(R.id.textView16)
        findRequired<TextView>(R.id.textView17)
        findRequired<TextView>(R.id.textView22)
        val txtName = findRequired<EditText>(R.id.txtName)
        val txtRemarks = findRequired<TextInputEditText>(R.id.txtRemarks)
        val txtRemarksLayout = findRequired<TextInputLayout>(R.id.txtRemarksLayout)
        val txtTitle = findRequired<TextView>(R.id.txtTitle)
        // The arguments are positional, so their order must follow the binding's constructor. root
        // is passed twice.
        binding = RecordFeatureSidebarBinding(
            root,
            btnClose, btnCloseRecord, btnDraw, btnGnssTilt,
            btnLockAttributes, btnMaximize, btnMaximizeRecord, btnMinimize,
            btnRecord, btnRefresh, btnTrack, chkAveraging, layoutRecord,
            lblAccuracy, lblElevation, lblElevationTitle, lblFeatureType, lblFix,
            lblGroup, lblLatitude, lblLayer, lblLayerName, lblLongitude,
            lblNextPointID, lblRecordTitle, lblTracking, rdoExisting,
            rdoNew, recordLineLayout, recordPointLayout, root,
            scrollView3, spnFeatures, spnLayerGroup, spnLayers,
            txtName, txtRemarks, txtRemarksLayout, txtTitle
        )
        return root
    }

    override fun onDestroyView() {
        // Unregister before the binding is dropped so that location and tracking callbacks stop
        // reaching this view. Callbacks that still arrive return early on a null binding.
        LocationManager2.removeLocationListener(this)
        FeatureTracking.listeners.remove(this)
        binding = null
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every later step needs the binding, a context and an open project. Without them the
        // sidebar is left unconfigured.
        val binding = binding ?: return
        val btnGnssTilt = binding.btnGnssTilt
        val btnMaximize = binding.btnMaximize
        val btnRefresh = binding.btnRefresh
        val chkAveraging = binding.chkAveraging
        val context = context ?: return
        // The open project comes from LoadingDialogs. With none, no listeners are attached and the
        // sidebar stays inert.
        val db = LoadingDialogs.openProject.value ?: return
        // Applied first so that a tracking session already running keeps the layer, group and
        // feature controls disabled.
        setRecordingMode(FeatureTracking.isTracking)

        // Averaging always starts off when the view is built, so the averager is only fed while
        // the box is checked.
        chkAveraging.isChecked = false
        // setRecordingMode(false) leaves the refresh button visible, so it is hidden here to match
        // the unchecked averaging box. Checking the box shows it again.
        btnRefresh.visibility = View.GONE

        binding.btnClose.setOnClickListener(ToolbarClickListener(this, 0))
        binding.btnCloseRecord.setOnClickListener(ToolbarClickListener(this, 6))
        btnMaximize.setOnClickListener(MaximizeClickListener(0, binding, this))
        // Starts in the full-sidebar layout before the minimize and restore buttons are wired.
        configureButtons()
        binding.btnMinimize.setOnClickListener(MaximizeClickListener(1, binding, this))
        binding.btnMaximizeRecord.setOnClickListener(MaximizeClickListener(2, binding, this))
        updateMaximizeIcon(btnMaximize)
        // Attached before the feature spinner is filled. The rdoNew changes that
        // refreshFeatureSpinner makes therefore go through this listener and rebuild the attribute
        // form.
        binding.rdoNew.setOnCheckedChangeListener(LayoutToggleListener(0, binding, this))

        // Restore the feature id and layer id, falling back to the last recorded ones.
        val passedFeatureId = arguments?.getString("featureId", "") ?: ""
        // The feature id is set before the layer fallback, so the check below can compare both
        // ids, whichever source they came from.
        attributesViewModel.featureId = passedFeatureId
        attributesViewModel.layerId =
            arguments?.getString("layerId", "") ?: ""
        // A key that is absent in the arguments reads as "". A blank id then falls back to the id
        // remembered from the last recording.
        if (attributesViewModel.layerId.isBlank()) {
            attributesViewModel.layerId =
                ProjectHelper.getPreferences().getString("LAST_REC_LAYER_ID", "") ?: ""
        }
        if (attributesViewModel.featureId.isBlank()) {
            attributesViewModel.featureId =
                ProjectHelper.getPreferences().getString("LAST_REC_FEATURE_ID", "") ?: ""
        }
        // A remembered feature id is only kept if that feature still loads and belongs to the
        // chosen layer. Otherwise the feature list would select a feature from the wrong layer.
        if (attributesViewModel.layerId.isNotBlank() && attributesViewModel.featureId.isNotBlank()) {
            val feature = GeoUtils.loadFeature(
                db,
                attributesViewModel.featureId
            )
            // Forget the feature if it no longer exists or belongs to another layer.
            if (feature == null ||
                feature.layerId != attributesViewModel.layerId
            ) {
                // With the id cleared, refreshFeatureSpinner later finds no match and switches to
                // "new".
                attributesViewModel.featureId = ""
            }
        }

        // Refresh group spinner
        val group = binding.lblGroup
        val spnGroup = binding.spnLayerGroup
        var groupList = ArrayList<String>()
        // Groups are read from feature_layers, so only groups that hold at least one layer are
        // listed.
        val qry = "SELECT DISTINCT group_name FROM feature_layers ORDER BY UPPER(group_name) ASC"
        val dt = db.rawQuery(qry)
        if (dt != null) {
            if (dt.moveToFirst()) {
                do {
                    groupList.add(getStringColumn(dt, "group_name").trim())
                } while (dt.moveToNext())
            }
            dt.close()
            groupList = ArrayList(groupList.toList())
        }
        // With one group or none, filtering by group adds nothing, so the group label and spinner
        // are hidden.
        if (groupList.size <= 1) {
            spnGroup.visibility = View.GONE
            group.visibility = View.GONE
        } else {
            spnGroup.visibility = View.VISIBLE
            group.visibility = View.VISIBLE
        }
        // Sorted again after trimming, because leading spaces count in the SQL ordering but not
        // here.
        groupList.sortWith { a, b -> a.compareTo(b, ignoreCase = true) }
        // Index 0 is always the "[ALL]" entry, ahead of the real group names.
        groupList.add(0, "[ALL]")
        groupAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item, groupList
        )
        // The adapter is set before the listener, so this first fill does not go through a new
        // listener.
        spnGroup.adapter = groupAdapter
        spnGroup.onItemSelectedListener = RecordSpinnerListener(this, 1)
        // The layer spinner comes before the feature spinner, because the feature list depends on
        // the selected layer.
        refreshLayerSpinner()

        // updateLayerInfo skips this for point layers, so it runs here whatever the geometry. For
        // line layers the list is built a second time.
        refreshFeatureSpinner()
        chkAveraging.setOnCheckedChangeListener(LayoutToggleListener(1, binding, this))
        btnRefresh.setOnClickListener(ToolbarClickListener(this, 1))
        binding.btnRecord.setOnClickListener(
            ToolbarClickListener(this, 2)
        )
        binding.btnTrack.setOnClickListener(ToolbarClickListener(this, 3))
        binding.btnDraw.setOnClickListener(ToolbarClickListener(this, 4))

        // Next point ID
        binding.lblNextPointID.text = context.getString(
            R.string.next_point_id_1, getNextFeatureId(db))

        // Center map to current location.
        val lastLocation = LocationManager2.getLastLocation()
        // Only moves the camera when a location is already known, at zoom 16.
        lastLocation?.let { layerViewModel.moveCamera(it.latLng, 16.0f) }
        // Hidden until onLocationChanged finds tilt compensation active with a slant measurement.
        btnGnssTilt.visibility = View.GONE
        btnGnssTilt.setOnClickListener(ActionClickListener(requireActivity() as MainActivity, 21))
        // Registered only after the binding and spinners are set up, so the first fix finds a
        // configured view.
        LocationManager2.addLocationListener(this)
        // Guards against adding this fragment twice when its view is created again.
        if (!FeatureTracking.listeners.contains(this)) {
            FeatureTracking.listeners.add(this)
        }

        // Lock attribute controls.
        binding.btnLockAttributes.setOnClickListener(
            ToolbarClickListener(
                this,
                5
            )
        )
        val btnLock = binding.btnLockAttributes
        // The icon mirrors the view model's lock state. A locked state keeps the remarks text
        // after a point is recorded.
        if (attributesViewModel.isLocked)
            btnLock.setImageResource(R.drawable.baseline_lock_24)
        else btnLock.setImageResource(R.drawable.baseline_unlock_24)
        // The elevation label is retitled for orthometric height, and onLocationChanged then shows
        // mslHeight under it.
        if (Prefs.isLabelOrthoHeight())
            binding.lblElevationTitle.text =
                requireContext().getString(R.string.ortho_ht_0)
    }

    /**
     * Switches the sidebar between idle and tracking. While tracking, averaging, refresh and
     * drawing are hidden, and the layer, group, remarks and record layouts are disabled, so the
     * target of the track cannot change mid-session.
     */
    fun setRecordingMode(tracking: Boolean) {
        // Without a binding there is nothing to switch.
        val binding = binding ?: return
        val btnTrack = binding.btnTrack
        val btnDraw = binding.btnDraw
        val btnRefresh = binding.btnRefresh
        val chkAveraging = binding.chkAveraging
        val txtTracking = binding.lblTracking
        val recordLineLayout = binding.recordLineLayout
        val recordPointLayout = binding.recordPointLayout
        // Stop icon while tracking, record icon while idle.
        val trackIcon = if (tracking) R.drawable.baseline_stop_record_24 else R.drawable.baseline_record_feature_24
        val hiddenWhileTracking = if (tracking)
            View.GONE else View.VISIBLE
        val shownWhileTracking = if (tracking)
            View.VISIBLE else View.GONE
        // While tracking, only the tracking label shows among these three. Idle reverses that.
        chkAveraging.visibility = hiddenWhileTracking
        txtTracking.visibility = shownWhileTracking
        btnRefresh.visibility = hiddenWhileTracking
        // Recursive, so every nested control in both layouts is disabled, not only the containers.
        setEnabledRecursive(recordLineLayout, !tracking)
        setEnabledRecursive(recordPointLayout, !tracking)
        // When no layer is selected yet, the draw button is hidden.
        val lyr = getSelectedLayer()
        // The draw button is offered only for layers whose drawn flag is set, and never while
        // tracking.
        if (lyr != null && lyr.drawn)
            btnDraw.visibility = hiddenWhileTracking
        else btnDraw.visibility = View.GONE
        // The layer, group and remarks controls are disabled as well as the two layouts.
        binding.spnLayers.isEnabled = !tracking
        binding.spnLayerGroup.isEnabled = !tracking
        binding.txtRemarksLayout.isEnabled = !tracking
        btnTrack.setImageResource(trackIcon)
        // Averaging is switched off when tracking starts, so no averaged fix is mixed into track
        // recording.
        if (tracking) {
            // Unchecking fires the averaging listener, which hides refresh and resets the
            // averager. The next line hides refresh in case the box was already unchecked.
            chkAveraging.isChecked = false
            btnRefresh.visibility = View.GONE
        }
    }

    // Records the current position: as a new point feature, as the first vertex of a new
    // feature, or as the next vertex of the feature selected in the list.
    fun recordFeature(): Boolean {
        // Set only once a transaction has been marked successful and the steps after it have
        // finished. It drives the success toast, the averager reset and the layer refresh below.
        var isPointCreated = false
        val binding = binding ?: return false
        // Without a selected layer, a context or an open project, false is returned with no toast.
        val lyr = getSelectedLayer() ?: return false
        val context = context ?: return false
        val db = LoadingDialogs.openProject.value ?: return false
        // Point layers take this branch. Every other geometry type adds vertices in the else
        // branch.
        if (lyr.geometryType == GeometryType.Point) {
            try {
                val point = binding.txtRemarks
                val remarks = point.text.toString()
                // A fresh id for each recording, so every point becomes its own feature.
                val featureId = UUID.randomUUID().toString()
                val layerId = lyr.uuid

                // createPoint returns null when the fix is unusable. Nothing is then opened or
                // written. Otherwise the feature row, its point and its attribute values are
                // written in one transaction, and the finally block ends it whether or not it was
                // marked successful.
                createPoint(
                    0, featureId)?.let { feature ->
                    db.beginTransaction()
                    try {
                        // Create parent feature.
                        val values = ContentValues()
                        values.put("uuid", featureId)
                        values.put("layer_id", layerId)
                        values.put("name", "")
                        values.put("remarks", remarks)
                        // Point features are stored with an empty name. Only line and polygon
                        // features take the typed name.
                        db.insertReplace("features", values)

                        // Save point.
                        feature.save(db)

                        // Save attribute values.
                        attributeFragment?.saveFeature(featureId)
                        // Marked successful before the UI work below. An exception after this line
                        // still commits, because endTransaction runs in finally.
                        db.setTransactionSuccessful()

                        // Clear remarks text box
                        if (!attributesViewModel.isLocked) {
                            point.setText("")
                        }
                        // This runs after the transaction is marked successful. An exception here
                        // or on the next line goes to the catch, which shows the error toast and
                        // leaves isPointCreated false while the data still commits.
                        promptFeatureAttributes(feature.uuid)
                        // Passes the lock state, so a locked form is kept with its values for the
                        // next point and an unlocked one is rebuilt empty.
                        refreshAttributeFragment(attributesViewModel.isLocked)
                        isPointCreated = true

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        showToast(R.string.record_error)
                    } finally {
                        db.endTransaction()
                    }
                }
            } catch (ex: Exception) {
                // This outer catch covers failures outside the transaction, such as reading the
                // remarks or building the point.
                ex.printStackTrace()
                showToast(R.string.record_error)
            }

        } else {
            // Non-point layers either start a new feature from this fix or append a vertex to the
            // feature chosen in the spinner.
            if (binding.rdoNew.isChecked) {
                /* Draw new feature */
                try {

                    // Get feature name, remarks and parent layer id
                    val layerId = lyr.uuid
                    // A blank name, or one for which layerHasFieldNamed returns true on this
                    // layer, is refused before anything is written.
                    val featureName = binding.txtName.text.toString().trim()
                    // The name is trimmed first, so a name of only spaces counts as blank.
                    if (featureName.isBlank()) {
                        showToast(R.string.enter_feature_name)
                    } else if (GeoUtils.layerHasFieldNamed(
                            db,
                            layerId, featureName
                        )
                    ) {
                        showToast(R.string.feature_name_exists)
                    } else {
                        val remarks = binding.txtRemarks.text.toString()
                        // The new feature gets its own id, which also becomes the view model's
                        // feature id once the transaction succeeds.
                        val featureId = UUID.randomUUID().toString()
                        // The first vertex of a new feature has sequence 0, as with point
                        // features.
                        createPoint(
                            0, featureId)?.let { point ->
                            db.beginTransaction()
                            try {
                                // Create parent feature.
                                val values = ContentValues()
                                values.put("uuid", featureId)
                                values.put("layer_id", layerId)
                                values.put("name", featureName)
                                values.put("remarks", remarks)
                                db.insertReplace("features", values)

                                // Save point.
                                point.save(db)

                                // Save attribute values.
                                attributeFragment?.saveFeature(featureId)
                                db.setTransactionSuccessful()
                                // Switching to "existing" and reselecting the new feature means
                                // the next record call appends vertices to it.
                                attributesViewModel.featureId = featureId
                                // The reload lists the new feature. Because featureId now matches
                                // it, refreshFeatureSpinner selects it and checks rdoExisting
                                // itself.
                                refreshFeatureSpinner()
                                binding.rdoExisting.isChecked = true
                                isPointCreated = true

                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                showToast(R.string.record_error)
                            } finally {
                                db.endTransaction()
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    showToast(R.string.record_error)
                }

            } else {

                // Add new Vertex
                try {
                    // Reads the spinner's current item. A null binding or bad position gives null
                    // and the toast below.
                    val selectedFeature = getSelectedFeature()
                    if (selectedFeature == null) {
                        showToast(R.string.please_select_feature)
                    } else {
                        val featureId = selectedFeature.uuid
                        // Vertices are numbered after the current maximum. Example: existing
                        // sequences 0..4 give the new vertex sequence 5.
                        val seq = selectedFeature.getMaxSeq(db) + 1
                        // The vertex is only written if createPoint accepts the current fix.
                        createPoint(seq, featureId)?.let { point ->
                            db.beginTransaction()
                            try {
                                point.save(db)
                                // The remarks box overwrites the feature's stored remarks on every
                                // appended vertex.
                                selectedFeature.remarks = binding.txtRemarks.text.toString()
                                selectedFeature.toContentValues(db, true)

                                // Save attribute values.
                                attributeFragment?.saveFeature(featureId)
                                db.setTransactionSuccessful()
                                isPointCreated = true
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                showToast(R.string.record_error)
                            } finally {
                                db.endTransaction()
                            }
                        }
                    }

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    showToast(R.string.record_error)
                }
            }
        }

        // On success the averager is reset, so the next point averages only fixes received after
        // this one.
        if (isPointCreated) {
            // Reached for points, new features and appended vertices alike.
            showToast(R.string.point_recorded)
            averager.reset()
            // Redraws the layer so the new point or vertex appears on the map.
            layerViewModel.layerManager.refreshLayer(lyr.uuid)
            // Vibration is on unless the preference is turned off. Each vibration lasts 200 ms.
            if (ProjectHelper.getPreferences().getBoolean("pref_vibrate_on_record", true)) GeoUtils.vibrate(200L)
        }
        // Refreshed even when nothing was recorded, so the label always follows the features
        // table.
        binding.lblNextPointID.text = context.getString(
            R.string.next_point_id_1, getNextFeatureId(db))
        return isPointCreated
    }

    /**
     * Predicts the next feature row id as the current maximum rowid plus one. Example: a highest
     * rowid of 41 shows 42. If the query returns no cursor, 0 is shown.
     */
    private fun getNextFeatureId(db: ProjectDatabase): Long {
        // Only an estimate: rowid may also reuse or skip values, so the label can differ from the
        // id the next insert gets.
        val qry = "SELECT max(rowid) FROM features;"
        val cmd = db.rawQuery(qry)
        var featureId = 0L
        // An aggregate query returns one row even on an empty table. Whenever a cursor comes back,
        // the increment runs.
        if (cmd != null) {
            if (cmd.moveToFirst()) {
                featureId = cmd.getLong(0)
            }
            cmd.close()
            featureId++
        }
        return featureId
    }

    /**
     * Points the view model at the current feature, then rebuilds the attribute form or only
     * re-targets it. recordFeature passes the lock state; the layer and mode changes pass false to
     * force a new form.
     */
    fun refreshAttributeFragment(keepExisting: Boolean)
    {
        val binding = binding ?: return
        val layer = getSelectedLayer() ?: return
        val db = LoadingDialogs.openProject.value ?: return
        // Point layers, and new features not yet saved, have no feature id for the attribute form.
        if (layer.geometryType == GeometryType.Point || binding.rdoNew.isChecked) {
            // With no feature id, the form works for a feature that does not exist yet.
            attributesViewModel.featureId = ""
        } else {
            val feature = binding.spnFeatures.selectedItem as? Feature
            attributesViewModel.featureId = feature?.uuid ?: ""
            // When the feature loads, its stored remarks replace the text in the remarks box.
            val currFeature = GeoUtils.loadFeature(db, attributesViewModel.featureId)
            if (currFeature != null)
                binding.txtRemarks.setText(currFeature.remarks)
        }
        // The attribute fragment is rebuilt when there is none, when the caller asks for a fresh
        // one, or when the layer changed. Otherwise the existing form is kept and only pointed at
        // the new feature id, so locked values survive between records.
        if (attributeFragment == null ||
            !keepExisting ||
            attributeFragment?.layerId != attributesViewModel.layerId
        ) {
            // The form gets the layer and feature ids through its arguments, read when it is
            // created.
            val id = attributesViewModel.layerId
            val featureId = attributesViewModel.featureId
            val args = Bundle()
            args.putString("layerId", id)
            args.putString("featureId", featureId)
            val fragment = AttributeListFragment()
            fragment.arguments = args
            attributeFragment = fragment
            // replace removes any earlier form in the container. commit is asynchronous, so the
            // new form is not yet attached when this method returns.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.attributeFragmentContainer, attributeFragment!!
                ).commit()

            // The last feature id is remembered only when the form is rebuilt, and is read back on
            // the next view creation.
            val editor = ProjectHelper.getPreferences().edit()
            editor.putString("LAST_REC_FEATURE_ID", attributesViewModel.featureId)
            editor.apply()
        } else {
            // Only the feature id changes, and the form keeps its current values.
            attributeFragment?.featureId = attributesViewModel.featureId
        }
    }

    /**
     * Reloads the features of the selected layer and reselects the current feature id. When that
     * id is not in the list, the mode falls back to "new" and the id is cleared.
     */
    fun refreshFeatureSpinner() {
        val binding = binding ?: return
        val rdoNew: RadioButton = binding.rdoNew
        val rdoExisting: RadioButton = binding.rdoExisting
        val spnFeatures = binding.spnFeatures
        val context = context ?: return
        val db = LoadingDialogs.openProject.value ?: return
        val lyr = getSelectedLayer() ?: return
        // The list is reloaded from the database on every call, so features added elsewhere
        // appear.
        val features = GeoUtils.loadFeaturesForLayer(db, lyr.uuid)
        featureAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            features
        )
        spnFeatures.adapter = featureAdapter
        var found = false
        // A linear search by uuid, where the first match wins.
        for (index in features.indices) {
            if (features[index].uuid == attributesViewModel.featureId) {
                rdoExisting.isChecked = true
                spnFeatures.setSelection(index)
                found = true
                break
            }
        }
        // With the id cleared, the attribute form that follows is built for a new feature.
        if (!found) {
            rdoNew.isChecked = true
            attributesViewModel.featureId = ""
        }

        // With no features on the layer, "existing" cannot be chosen.
        if (features.isEmpty()) {
            rdoNew.isChecked = true
            rdoExisting.isEnabled = false
        } else rdoExisting.isEnabled = true

        // The listener is attached after the selection is set up, so the selection made here is
        // not routed through it.
        spnFeatures.onItemSelectedListener = RecordSpinnerListener(this, 0)
    }

    /**
     * Rebuilds the layer list for the selected group. It then reselects the view model's layer, or
     * the prev_layer preference, and always ends in updateLayerInfo.
     */
    fun refreshLayerSpinner() {
        val binding = binding ?: return
        val spnLayers: Spinner = binding.spnLayers
        val context = context ?: return
        val db = LoadingDialogs.openProject.value ?: return
        // An empty selected group means all layers. Otherwise only layers whose group name matches
        // exactly are listed.
        val layers = if (attributesViewModel.selectedGroup == "")
            ProjectHelper.getFeatureLayers(db)
        else {
            ProjectHelper.getFeatureLayers(db)
                .filterTo(ArrayList()) { f -> f.groupName == attributesViewModel.selectedGroup }
        }
        layerAdapter = GenericListAdapter(
            context, ArrayList<Any>(layers),
            3
        )
        spnLayers.adapter = layerAdapter
        var selectedLayerId = attributesViewModel.layerId
        // With no layer id in the view model, the "prev_layer" preference is tried. If neither is
        // found in the list, the spinner keeps its default selection.
        if (selectedLayerId.isBlank())
            selectedLayerId = ProjectHelper.getPreferences().getString("prev_layer", "") ?: ""
        val adapter = layerAdapter ?: return
        var layerIndex = -1
        for (i in adapter.items.indices) {
            // Each item is cast to FeatureLayer, as the list was built from getFeatureLayers.
            if ((adapter.items[i] as FeatureLayer).uuid == selectedLayerId) {
                layerIndex = i
                break
            }
        }
        // Both branches call updateLayerInfo. Without a match, the spinner's default item is
        // applied, which is position 0 when the list is not empty.
        if (selectedLayerId.isEmpty() || layerIndex == -1) updateLayerInfo()
        else {
            // selectedItemPosition follows setSelection at once, so updateLayerInfo reads the
            // chosen layer.
            spnLayers.setSelection(layerIndex)
            updateLayerInfo()
        }

        // Attached last, so later user choices re-run the layer update through this listener.
        spnLayers.onItemSelectedListener = RecordSpinnerListener(this, 2)
    }

    /**
     * Applies the selected layer to the sidebar. It shows the point or line controls, points the
     * view model at the layer, rebuilds the attribute form and remembers the layer as the last
     * recorded one.
     */
    fun updateLayerInfo() {
        // Without a binding or a selected layer, the view model keeps its previous layer id.
        val binding = binding ?: return
        val lyr = getSelectedLayer() ?: return
        val layerId = lyr.uuid
        val geoType = lyr.geometryType

        binding.lblLayerName.text = getString(R.string.layer_1, lyr.name)
        binding.lblFeatureType.text = getString(
            R.string.feature_type_1,
            geoType.label)
        // The lock button and point layout appear only for point layers. The line layout and track
        // button appear for every other geometry type.
        val pointMode = if (geoType == GeometryType.Point) View.VISIBLE else View.GONE
        val lineMode = if (geoType == GeometryType.Point) View.GONE else View.VISIBLE
        binding.recordPointLayout.visibility = pointMode
        binding.recordLineLayout.visibility = lineMode
        // Tracking is offered only for layers that are not points.
        binding.btnTrack.visibility = lineMode

        binding.btnLockAttributes.visibility = pointMode
        attributesViewModel.layerId = layerId
        // Point layers never select an existing feature, so the id is cleared. Other layers reload
        // the feature list, which may also clear it.
        if (geoType == GeometryType.Point)
            attributesViewModel.featureId = ""
         else refreshFeatureSpinner()
        // While tracking, setRecordingMode owns the draw button's visibility.
        if (!FeatureTracking.isTracking)
            // Same test as in setRecordingMode: the drawn flag decides.
            binding.btnDraw.visibility = if (lyr.drawn) View.VISIBLE else View.GONE
        // false makes the form rebuild for the new layer.
        refreshAttributeFragment(false)
        val editor = ProjectHelper.getPreferences().edit()
        // Saved on every call, including the first one from refreshLayerSpinner, so a default
        // selection also becomes the remembered layer.
        editor.putString("LAST_REC_LAYER_ID", layerId)
        editor.apply()
    }

    fun getSelectedLayer(): FeatureLayer? {
        val binding = binding ?: return null
        val spnLayers = binding.spnLayers
        val adapter = layerAdapter
        // Null when there is no adapter or the spinner has no selection (position -1).
        if (adapter == null || spnLayers.selectedItemPosition < 0) return null
        // The spinner position is used as an index into the adapter's items. Both are set together
        // in refreshLayerSpinner.
        return (adapter.items[spnLayers.selectedItemPosition] as FeatureLayer)
    }

    fun getSelectedFeature(): Feature? {
        // A null binding or an out-of-range position both end as null through the catch.
        try {
            val adapter = featureAdapter ?: return null
            return adapter.getItem(binding!!.spnFeatures.selectedItemPosition)
        } catch (ex: Exception) {
            return null
        }
    }

    override fun updateTrackingText() {
        val binding = binding ?: return
        val context = context ?: return
        // The recorder calls this from the fix's thread, right after posting the new count.
        activity?.runOnUiThread {
            // The size of FeatureTracking.points is read when the block runs, so the label shows
            // the count at that moment.
            binding.lblTracking.text =
                context.getString(R.string.tracking_1, FeatureTracking.points.size)
        }
    }

    override fun showTrackingStarted() {
        val binding = binding ?: return
        val context = context ?: return
        // This label uses the trackPointCount value, while updateTrackingText counts
        // FeatureTracking.points.
        binding.lblTracking.text =
            context.getString(R.string.tracking_1, FeatureTracking.trackPointCount.value)
        // Tracking mode is entered only after the label is set, so it shows the current point
        // count.
        setRecordingMode(true)
    }

    /**
     * Updates the displayed position. With averaging checked, fixes are folded into the averager
     * and the averaged fix is shown and recorded. Otherwise a copy of the latest fix is used.
     */
    override fun onLocationChanged(location: GnssFix) {
        val binding = binding ?: return
        // The box is read on every fix, so checking or unchecking it changes the mode from the
        // next fix on.
        if (binding.chkAveraging.isChecked) {
            // Averaging works on a copy, so the caller's fix object is never changed here.
            val newFix = location.copy()
            // The same object as averager. Every change below mutates the averager's own state and
            // fix.
            val recorder: LocationState = averager
            // Invalid fixes and fixes at exactly 0,0 are never averaged.
            if (newFix.fixType !== FixType.Invalid &&
                (newFix.latitude != 0.0 || newFix.longitude != 0.0)
            ) {
                // The fix-type test below treats a lower requirementScore as the better fix. Equal
                // scores are averaged, and higher ones are dropped.
                if (newFix.source != recorder.location!!.source) {
                    // A change of source restarts averaging.
                    recorder.setLocation(newFix)
                } else if (newFix.fixType.requirementScore <= recorder.fixType.requirementScore) {
                    // A fix worse than the averaged one is ignored.
                    if (newFix.fixType.requirementScore < recorder.fixType.requirementScore) {
                        // Use the position with the better fix.
                        recorder.setLocation(newFix)
                    } else if (newFix.antennaHeight != recorder.location!!.antennaHeight) {
                        // If the antenna heights are different, then restart from this point.
                        recorder.setLocation(newFix)
                    } else if (newFix.source != recorder.location!!.source) {
                        recorder.reset()
                    } else {
                        // The first fix after a reset (status 0) is always accepted. Later fixes
                        // must fall within the tolerance. Accuracies at or below zero are treated
                        // as 1.0, giving a 3 m limit. Example: horizontal accuracies of 0.02 and
                        // 0.04 give 0.12, raised to the 0.3 m minimum.
                        val withinError = if (recorder.status > 0 && newFix.fixType !== FixType.Invalid) {
                            val hErr = 3.0 * max(
                                newFix.horizontalAccuracy,
                                recorder.location!!.horizontalAccuracy
                            )
                                .let {
                                    if (it <= 0.0) 1.0
                                    else it
                                }
                            // Built the same way from the vertical accuracies. The 0.5 m floor is
                            // applied in the comparison below.
                            val vErr = 3.0 * max(
                                newFix.verticalAccuracy,
                                recorder.location!!.verticalAccuracy
                            )
                                .let {
                                    if (it <= 0.0) 1.0
                                    else it
                                }
                            val hDiff = GeodesicUtils.distance(
                                newFix.latLng,
                                recorder.location!!.latLng
                            )
                            // Compares altitude, not mslHeight.
                            val vDiff =
                                abs(newFix.altitude - recorder.location!!.altitude)
                            // Restart averaging if the new fix lies 3σ (at least 0.3 m horizontally,
                            // 0.5 m vertically) or more away from the averaged position.
                            hDiff < max(hErr, 0.3) &&
                                    vDiff < max(vErr, 0.5)
                        } else true
                        // Incremental mean. After status accepted fixes, the new one has weight
                        // 1/(status+1). Example: status 2, average 10.0, new 10.3 gives 10.3/3 +
                        // 10.0·2/3 = 10.1.
                        if (withinError) {
                            val divisor = recorder.status + 1.0
                            val factor = recorder.status / divisor
                            with(recorder.location!!) {
                                // Every field uses the same weights, so each one is the plain mean
                                // of the fixes accepted since averaging last restarted.
                                latitude = newFix.latitude / divisor + latitude * factor
                                longitude = newFix.longitude / divisor + longitude * factor
                                altitude = newFix.altitude / divisor + altitude * factor
                                mslHeight = newFix.mslHeight / divisor + mslHeight * factor
                                speed = newFix.speed / divisor + speed * factor
                                bearing = newFix.bearing / divisor + bearing * factor
                                compassBearing = newFix.compassBearing / divisor + compassBearing * factor
                                // The averaged fix keeps the averager's fix type rather than the
                                // type of the latest fix.
                                fixType = recorder.fixType
                                // Error estimates, DOPs, correction age and baseline keep the
                                // worst value seen, not an average.
                                latitudeError = max(latitudeError, newFix.latitudeError)
                                longitudeError = max(longitudeError, newFix.longitudeError)
                                elevationError = max(elevationError, newFix.elevationError)
                                diffAge = max(
                                    diffAge, newFix.diffAge
                                )
                                // The station id takes the latest fix's value instead of a
                                // combined one.
                                diffStationId = newFix.diffStationId
                                baselineLength = max(
                                    baselineLength,
                                    newFix.baselineLength
                                )
                                pdop = max(pdop, newFix.pdop)
                                hdop = max(hdop, newFix.hdop)
                                vdop = max(vdop, newFix.vdop)
                                // Keeps the smallest sequence seen so far.
                                sequence = min(sequence, newFix.sequence)
                                // Written at error level on every averaged fix.
                                Log.e(
                                    "AVERAGING", "Count ${recorder.status}" +
                                            " avg Lat Err $latitudeError" +
                                            " current ${newFix.latitudeError}"
                                )
                                // Satellites are merged by key, and later fixes overwrite earlier
                                // entries.
                                for (satellite in newFix.satellites.entries) {
                                    satellites.put(satellite.key, satellite.value)
                                }
                                // The geoid undulation is recomputed for the averaged position and
                                // altitude.
                                undulation = GeoidManager.geoidModel
                                    .undulationAt(
                                        latitude,
                                        longitude
                                    )
                            }
                            // The averaged fix carries the latest timestamp. The averager's own
                            // timestamp is set only on the first fix, so it marks when averaging
                            // began.
                            with(recorder.location!!) {
                                timestamp = newFix.timestamp
                                // status is incremented only on this path, after the weights above
                                // have used the old count.
                                if (recorder.status == 0) recorder.timestamp = newFix.timestamp
                                recorder.status++
                                averagingCount = recorder.status
                            }
                        } else {
                            // A fix outside the tolerance restarts averaging from that fix.
                            recorder.setLocation(newFix)
                        }
                    }
                }
            }
            // lastLocation points at the averager's own fix object, which later fixes keep
            // changing, so createPoint records the average as it stands at that moment.
            lastLocation = averager.location
        } else lastLocation = location.copy()

        // View updates are posted to the UI thread. The context and fix are read again there,
        // because either may have changed by the time the block runs.
        activity?.runOnUiThread {
            // A detached fragment has no context, and the block then does nothing.
            val context = context ?: return@runOnUiThread
            val fix = lastLocation ?: return@runOnUiThread
            binding.apply {
                // Latitude and longitude in the user's coordinate format, with the UTM position
                // when pref_show_utm is on.
                val latLon = UnitFormatter.formatLatLngPair(fix.latitude, fix.longitude, false)
                lblLatitude.text = latLon.first
                lblLongitude.text = latLon.second
                lblElevation.text = String.format(
                    Locale.ENGLISH, context.getString(
                        R.string.location_dimension
                    ), if (Prefs.isLabelOrthoHeight()) fix.mslHeight else fix.altitude
                )
                // The first line holds the latitude and longitude errors, the second the elevation
                // error.
                var accuracyText = String.format(
                    Locale.ENGLISH,
                    context.getString(R.string.horizontal_vertical),
                    fix.latitudeError,
                    fix.longitudeError
                )
                accuracyText += "\n"
                accuracyText += String.format(
                    Locale.ENGLISH, context.getString(
                        R.string.location_dimension
                    ),
                    fix.elevationError
                )
                lblAccuracy.text = accuracyText
                // The source shown comes from the incoming fix, even while an averaged fix is
                // displayed.
                lblFix.text = fix.fixType.name
                    .uppercase(Locale.ROOT) + " (" + location.source + ")"
            }
        }

        // The tilt button stays hidden unless tilt compensation is enabled, the primary receiver
        // is connected and a slant measurement is available.
        val tiltBinding = this.binding ?: return
        // Hidden at the start of each fix, so it shows again only when every condition below still
        // holds.
        activity?.runOnUiThread {
            tiltBinding.btnGnssTilt.visibility = View.GONE
            if (!GnssManager.isTiltCompEnabled() ||
                !GnssManager.isPrimaryConnected() ||
                GnssManager.slantAvailable.value != true) return@runOnUiThread

            // A fix without an error estimate leaves the button hidden.
            val tiltStatus = lastLocation?.errorEstimate ?: return@runOnUiThread

            // Green only when the tilt state is ON. Red for any other state.
            val symbolResId = if (tiltStatus.tiltState == TiltStatus2.ON)
                R.drawable.baseline_angle_gage_green_24
            else R.drawable.baseline_angle_gage_red_24
            tiltBinding.btnGnssTilt.apply {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    symbolResId,
                    0,
                    0,
                    0
                )
                // The angle is rounded up to a whole degree before display. Example: 2.31 shows as
                // "3.00°".
                text = String.format(
                    Locale.ENGLISH, "%.2f°",
                    ceil(lastLocation?.correction?.tiltAngle ?: 0.0)

                )
                // Shown only after the icon and the angle text are set.
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * May show a dialog after a recording that leads to the full attribute dialog for this
     * feature.
     */
    fun promptFeatureAttributes(featureId: String?)
    {
        // recordFeature calls this only for point layers, after the transaction is marked
        // successful. It reads the attribute list of the current form.
        val fragment = attributeFragment

        val attrs = fragment?.attributes
        // True only when some attribute is a photo, audio or video field. A missing attribute
        // fragment counts as false.
        val isRequired = attrs?.any { it.dataType.isMedia() } ?: false

        // Preference deciding when to show the attributes after recording.
        val prefs = Prefs.prefs
        // Any stored value other than the "always" and "never" strings is treated as IF_MEDIA,
        // including the default.
        val mode = prefs.getString(
            "pref_show_attr_record",
            Prefs.getResString(R.string.v_layer_with_media)
        ).let { pref ->
            when {
                // The test compares the stored text with the resource strings, so a stored value
                // must match one exactly.
                pref == Prefs.getResString(R.string.v_always) ->
                    AttributeDisplayMode.ALWAYS
                pref == Prefs.getResString(R.string.v_never) ->
                    AttributeDisplayMode.NEVER
                else -> AttributeDisplayMode.IF_MEDIA
            }
        }

        // Decide whether to prompt
        val shouldPrompt = when (mode) {
            AttributeDisplayMode.ALWAYS -> true
            AttributeDisplayMode.NEVER -> false
            // In IF_MEDIA mode the prompt appears only when isRequired holds.
            AttributeDisplayMode.IF_MEDIA -> isRequired
        }

        // When no prompt is needed, no dialog is created.
        if (!shouldPrompt) return

        val c = context ?: return
        // Show confirmation dialog
        val dlg = ConfirmDialogFragment()
        val noText = c.getString(R.string.no)
        val yesText = c.getString(R.string.feature_recorded)
        val msg = c.getString(R.string.feature_recorded_msg)

        dlg.newInstance(
            yesText,
            msg,
            c.getString(R.string.yes),
            noText,
            true
        )

        // Nothing happens on the positive button when the host is not a MainActivity or the id is
        // null.
        dlg.onPositive = {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null && featureId != null) {
                // The point's sidebar shows the feature with its attribute form.
                mainActivity.openSidebarFragment(PointInfoFragment().apply {
                    arguments = Bundle().apply { putString("point_uuid", featureId) }
                    // The id is set both as an argument and on the field.
                    pointUuid = featureId
                })
            }
        }

        // Shown on the parent's fragment manager without a tag.
        dlg.show(parentFragmentManager, null)
    }

    /**
     * This sidebar always reports false here.
     */
    override fun needsBackgroundUpdates(): Boolean {
        return false
    }

    /**
     * A fixed title string, not read from resources.
     */
    override fun getTitle(): String {
        return "QuadeVan"
    }

    override fun showTrackingStopped() {
        val binding = binding ?: return
        val context = context ?: return
        // Only the label is set to 0. FeatureTracking's own state is not changed here.
        binding.lblTracking.text = context.getString(R.string.tracking_1, 0)
        setRecordingMode(false)
    }

    /**
     * Entering the sidebar needs an open project with at least one feature layer. Otherwise it is
     * refused, with a toast when the project has no layers.
     */
    override fun canLeave(context: MainActivity): Boolean {
        val db = LoadingDialogs.openProject.value
        if (db == null) {
            // No open project also refuses entry, with its own toast.
            Toast.makeText(context, R.string.no_project_found, Toast.LENGTH_SHORT).show()
            return false
        }

        // At least one feature layer is needed before a feature can be recorded.
        return if (ProjectHelper.getFeatureLayers(db).isEmpty()) {
            Toast.makeText(context, R.string.no_feature_layers_found, Toast.LENGTH_SHORT).show()
            false
        } else {
            true
        }
    }

    /**
     * Restores the full sidebar layout. MaximizeClickListener kind 1 reverses it and kind 2 calls
     * it, and onViewCreated calls it once to set the starting layout.
     */
    fun configureButtons() {
        val binding = binding ?: return
        val selectedTab = binding.layoutRecord
        val unselectedTab = binding.layoutSidebar
        val context = context ?: return

        // The sidebar area is left clickable and the record area is not.
        unselectedTab.isClickable = true
        // The reverse of the minimized state, where only the record panel is clickable.
        selectedTab.isClickable = false

        // Show the title and window buttons
        binding.txtTitle.visibility = View.VISIBLE
        binding.btnMaximize.visibility = View.VISIBLE
        binding.btnMinimize.visibility = View.VISIBLE
        binding.btnClose.visibility = View.VISIBLE

        // Show the layer selection
        binding.scrollView3.visibility  = View.VISIBLE
        binding.lblLayer.visibility = View.VISIBLE
        binding.spnLayers.visibility = View.VISIBLE
        binding.lblGroup.visibility = View.VISIBLE
        binding.spnLayerGroup.visibility = View.VISIBLE

        // Hide the record title and its window buttons
        binding.lblRecordTitle.visibility = View.GONE
        binding.lblLayerName.visibility = View.GONE
        binding.btnMaximizeRecord.visibility = View.GONE
        binding.btnCloseRecord.visibility = View.GONE

        // The whole sidebar gets the fragment background, and the record panel is transparent over
        // it.
        selectedTab.setBackgroundColor(Color.TRANSPARENT)
        unselectedTab.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg))

    }

    companion object {
        @JvmStatic
        fun setEnabledRecursive(view: View, enabled: Boolean) {
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    setEnabledRecursive(child, enabled)
                }
            }
            view.isEnabled = enabled
        }
    }

    /**
     * Builds an unsaved point from the latest fix, or returns null when it may not be recorded.
     * Invalid or 0,0 fixes are rejected without a toast. A fix type below the minimum quality, or
     * tilt compensation that has not converged, is rejected with a toast.
     */
    fun createPoint(
        sequence: Int,
        featureId: String): TrackPoint? {
        // Needed only to read the averaging box for the second time field.
        val binding = binding ?: return null
        val location = lastLocation ?: return null
        if (location.fixType === FixType.Invalid ||
            (location.latitude == 0.0 && location.longitude == 0.0)
        ) {
            return null
        }
        // A higher requirementScore is a worse fix, so anything above the configured minimum is
        // refused.
        if (location.fixType.requirementScore > Prefs.getMinFixQuality()) {
            // The toast explains the refusal. Invalid or 0,0 fixes above return quietly.
            showToast(
                R.string.position_fix_quality_below_specified_minimum
            )
            return null
        }
        // The tilt check applies only when all three conditions hold, the same ones that show the
        // tilt button.
        if (GnssManager.isTiltCompEnabled() &&
            GnssManager.isPrimaryConnected() &&
            GnssManager.slantAvailable.value == true
        ) {
            val tiltStatus = location.errorEstimate
            // A fix without a tilt estimate is still accepted. Only an estimate that has not
            // converged blocks recording.
            if (tiltStatus != null && tiltStatus.tiltState !== TiltStatus2.ON) {
                showToast(R.string.invalid_tilt_correction)
                return null
            }
        }
        // When averaging is on, the second time field is the moment averaging began. Otherwise
        // both time fields hold the fix's own timestamp.
        return TrackPoint(
            UUID.randomUUID().toString(),
            featureId,
            sequence,
            location.latitude,
            location.longitude,
            location.altitude,
            location.geoidHeight,
            location.timestamp,
            if (binding.chkAveraging.isChecked) averager.timestamp
            else location.timestamp,
            location.antennaHeight,
            location.fixType.code,
            location.speed,
            location.compassBearing,
            location.horizontalAccuracy,
            location.verticalAccuracy,
            "",
            location.toJson())
    }
}
