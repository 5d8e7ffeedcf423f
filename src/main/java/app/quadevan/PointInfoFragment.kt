/*
 * Shows a sidebar with the details of one stored track point, looked up by the "point_uuid"
 * argument. onViewCreated loads the point, its feature and the feature's layer from the open
 * project, then fills labels with the layer name, feature measurements (length and chainage for
 * lines, area and perimeter for polygons), point coordinates, GNSS quality fields and any
 * additional data. Attribute editing is handed to a child AttributeListFragment, and remarks are
 * written back through saveRemarks. The fragment registers as a location listener at the end of
 * onViewCreated and unregisters on view destruction, on detach and whenever checkAttributesSaved
 * closes the sidebar.
 */
package app.quadevan

import app.callbacks.requireValue
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.gnss.AppUtils
import app.map.MultiActionClickListener
import crs.UtmAutoCrs
import app.db.GeometryType
import app.db.ProjectDatabase
import databinding.FragmentPointInfoSidebarBinding
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import androidx.constraintlayout.motion.widget.DispatchRunnable
import app.geo.GeoUtils
import geodesy.GeodesicUtils
import app.geo2.Vec2
import app.gnss3.FixType
import app.context.ProjectHelper
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import app.feature.LayerTileProvider
import app.map4.MapViewModel

/**
 * Implements LocationListener2 so that fixes from LocationManager2 arrive in onLocationChanged
 * while the sidebar is set up.
 */
class PointInfoFragment : SidebarFragment(), LocationListener2 {
    /**
     * Shared with the host activity; saveAttributes uses its layer manager to reach the map's
     * layer tile provider.
     */
    val viewModel: MapViewModel by activityViewModels()
    /**
     * Set only when every required view is found in onCreateView and cleared in onDestroyView;
     * methods that touch views copy it to a local and return early when it is null.
     */
    var binding: FragmentPointInfoSidebarBinding? = null

    override fun onCreateView(inflater: LayoutInflater, cg: ViewGroup?, sis: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_point_info_sidebar, cg, false)
        // Bind the views by hand; the id of the first missing view is reported
        var missingId = R.id.attrFragmentContainer
        // Because missingId is advanced just before each lookup, a failed lookup leaves it naming
        // that view: if btnDirections is absent, missingId already holds R.id.btnDirections when
        // the block is left.
        run bind@{
            // Several views, such as this container, lblDescription, lblRelPositionTitle,
            // linearLayout5, relPosLayout and scrollView, are only checked for presence and are
            // not passed into the binding.
            if (ViewBindings.findChildViewById<FrameLayout>(view, R.id.attrFragmentContainer) == null) return@bind
            missingId = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose) ?: return@bind
            missingId = R.id.btnDelete
            val btnDelete = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnDelete) ?: return@bind
            missingId = R.id.btnDeletePoint
            val btnDeletePoint = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnDeletePoint) ?: return@bind
            missingId = R.id.btnDirections
            val btnDirections = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnDirections) ?: return@bind
            missingId = R.id.btnLocatePoint
            val btnLocatePoint = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.btnLocatePoint) ?: return@bind
            missingId = R.id.btnMaximize
            val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize) ?: return@bind
            missingId = R.id.btnSaveAttributes
            val btnSaveAttributes = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSaveAttributes) ?: return@bind
            missingId = R.id.btnSaveRemarks
            val btnSaveRemarks = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSaveRemarks) ?: return@bind
            missingId = R.id.lblAdditionalData
            val lblAdditionalData = ViewBindings.findChildViewById<TextView>(view, R.id.lblAdditionalData) ?: return@bind
            missingId = R.id.lblAdditionalDataTitle
            val lblAdditionalDataTitle = ViewBindings.findChildViewById<TextView>(view, R.id.lblAdditionalDataTitle) ?: return@bind
            missingId = R.id.lblDescription
            if (ViewBindings.findChildViewById<TextView>(view, R.id.lblDescription) == null) return@bind
            missingId = R.id.lblFeatureProperties
            val lblFeatureProperties = ViewBindings.findChildViewById<TextView>(view, R.id.lblFeatureProperties) ?: return@bind
            missingId = R.id.lblPointProperties
            val lblPointProperties = ViewBindings.findChildViewById<TextView>(view, R.id.lblPointProperties) ?: return@bind
            missingId = R.id.lblRelPosition
            val lblRelPosition = ViewBindings.findChildViewById<TextView>(view, R.id.lblRelPosition) ?: return@bind
            missingId = R.id.lblRelPositionTitle
            if (ViewBindings.findChildViewById<TextView>(view, R.id.lblRelPositionTitle) == null) return@bind
            missingId = R.id.linearLayout5
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.linearLayout5) == null) return@bind
            missingId = R.id.relPosLayout
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.relPosLayout) == null) return@bind
            missingId = R.id.scrollView
            if (ViewBindings.findChildViewById<ScrollView>(view, R.id.scrollView) == null) return@bind
            missingId = R.id.txtRemarks
            val txtRemarks = ViewBindings.findChildViewById<EditText>(view, R.id.txtRemarks) ?: return@bind
            missingId = R.id.txtTitle
            val txtTitle = ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) ?: return@bind
            // The layout root must be a ConstraintLayout; any other root type makes this cast
            // throw ClassCastException.
            val root = view as ConstraintLayout
            binding = FragmentPointInfoSidebarBinding(
                root, btnClose, btnDelete, btnDeletePoint, btnDirections,
                btnLocatePoint, btnMaximize, btnSaveAttributes, btnSaveRemarks,
                lblAdditionalData, lblAdditionalDataTitle, lblFeatureProperties, lblPointProperties, lblRelPosition, txtRemarks,
                txtTitle
            )
            // run is inline, so this returns from onCreateView itself, and the throw below is
            // reached only when some lookup failed.
            return root
        }
        // getResourceName gives the fully qualified resource name, which makes the exception
        // message point to the exact view.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Undoes the listener registration made at the end of onViewCreated and drops the binding, so
     * later calls that check binding stop touching views.
     */
    override fun onDestroyView() {
        LocationManager2.removeLocationListener(this)
        binding = null
        super.onDestroyView()
    }

    /**
     * Read from the "point_uuid" argument; point, feature and layer below are filled from it in
     * onViewCreated, and all three are reset to null if any load throws.
     */
    var pointUuid: String? = null
    var point: TrackPoint? = null
    var feature: Feature? = null
    var layer: FeatureLayer? = null
    var attributesFragment: AttributeListFragment?=null

    fun canDismiss() = false

    /**
     * Unregisters again on detach, in the same way as onDestroyView and checkAttributesSaved.
     */
    override fun onDetach() {
        LocationManager2.removeLocationListener(this)
        super.onDetach()
    }

    /**
     * A null uuid gives just "PointInfo"; otherwise the uuid is appended directly, as in
     * "PointInfo" followed by the uuid text.
     */
    override fun getTitle() = "PointInfo${pointUuid ?: ""}"

    /**
     * Returns true only when the argument holds a uuid and both the point and its feature load
     * from the open project; each failure shows its own toast and returns false. As a side effect
     * it stores pointUuid, point and feature, but it does not look up the layer.
     */
    override fun canLeave(context: MainActivity): Boolean {
        arguments?.let {
            pointUuid = it.getString("point_uuid")
        }
        if (pointUuid == null) {
            Toast.makeText(context, R.string.no_point_selected, Toast.LENGTH_SHORT).show()
            return false
        }

        // Load point from database
        point = GeoUtils.loadPoint(
            LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
            pointUuid!!
        )
        if (point == null) {
            Toast.makeText(context, R.string.point_not_found, Toast.LENGTH_SHORT).show()
            return false
        }

        // The feature is found through the point's fid, so a point whose fid matches no feature is
        // reported as feature_not_found.
        feature = GeoUtils.loadFeature(
            LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
            point!!.fid
        )
        if (feature == null) {
            Toast.makeText(context, R.string.feature_not_found, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup needs the views, so nothing is wired when onCreateView did not produce a binding.
        val binding = binding ?: return
        val d = binding.btnMaximize
        val btnDeletePoint = binding.btnDeletePoint

        arguments?.let {
            pointUuid = it.getString("point_uuid")
        }
        // With no uuid, checkAttributesSaved runs at once; while attributesFragment is still null
        // it just unregisters the listener and closes the sidebar through MainActivity.
        if (pointUuid == null) {
            checkAttributesSaved()
            return
        }

        // A null result from any of the three loads ends setup with the earlier fields still set,
        // while an exception clears all three; in both cases no buttons, labels or location
        // listener are set up.
        try {
            // Load point from database
            point = GeoUtils.loadPoint(GeoUtils.currentProject(), pointUuid!!) ?: return

            feature = GeoUtils.loadFeature(GeoUtils.currentProject(), point!!.fid) ?: return

            layer = ProjectHelper.findFeatureLayer(GeoUtils.currentProject(), feature!!.layerId) ?: return

        } catch (e: Exception) {
            point = null
            feature = null
            layer = null
            return
        }
        // Setup close button
        binding.btnClose.setOnClickListener(FeatureListActionListener(this, 0))

        // Setup maximize button
        d.setOnClickListener(MultiActionClickListener(15, this, binding))
        updateMaximizeIcon(d)

        // Display layer name
        binding.txtTitle.text = layer!!.name

        // Each button gets a FeatureListActionListener with its own integer code, 0 through 6
        // across this method; the handling behind each code lives in that listener.
        binding.btnSaveAttributes.setOnClickListener(FeatureListActionListener(this, 1))
        binding.btnSaveRemarks.setOnClickListener(FeatureListActionListener(this, 2))
        binding.btnDelete.setOnClickListener(FeatureListActionListener(this, 3))
        binding.btnDirections.setOnClickListener(FeatureListActionListener(this, 4))
        btnDeletePoint.apply {
            // The delete-point button is shown and wired only for line and polygon layers; on
            // point layers it is hidden and gets no listener.
            if(layer!!.geometryType==GeometryType.Point) {
                visibility=View.GONE
            } else {
                visibility=View.VISIBLE
                setOnClickListener(FeatureListActionListener(this@PointInfoFragment, 5))
            }
        }
        
        // The feature summary depends on the layer's geometry type: point layers show only the
        // feature row id, while lines and polygons load every vertex of the feature in seq order.
        feature?.apply {
            when (layer!!.geometryType) {
                GeometryType.Point -> {
                    binding.lblFeatureProperties.text = getString(R.string.feature_id_, rowId)
                }
                GeometryType.Line -> {
                    point?.let { pt ->
                        val allPts = GeoUtils.loadPointsForFeature(
                            LoadingDialogs.openProject.value
                                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                            uuid
                        ).sortedBy {it.seq}
                        // Keeps the vertices up to and including this point. For a line with seq 0
                        // to 4 and this point at seq 2, pts holds seq 2, 1, 0, so revDist is the
                        // path length from the first vertex to this point, and the reversed order
                        // does not change that sum.
                        val pts = allPts.filter {it.seq <= pt.seq}.sortedByDescending {it.seq}
                        // Full line length and the length up to this point
                        val dist= GeodesicUtils.pathLength(allPts.map {it.toLatLng()})
                        val revDist= GeodesicUtils.pathLength(pts.map {it.toLatLng()})
                        // trim drops the newline left by the last appendLine, so the label does
                        // not end with an empty line.
                        binding.lblFeatureProperties.text = StringBuilder().apply{
                            appendLine(getString(R.string.name_1, name))
                            appendLine(getString(R.string.length_1, UnitFormatter.formatDistanceUnit(dist)))
                            appendLine(getString(R.string.point_chainage_1, UnitFormatter.formatDistanceUnit(revDist)))
                        }.trim().toString()
                    }
                }
                // Polygon vertices are passed in seq order as a mutable list; computeAreaInfo
                // returns both the area and the perimeter shown below.
                GeometryType.Polygon -> {
                    val pts=GeoUtils.loadPointsForFeature(
                        LoadingDialogs.openProject.value
                            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                        uuid
                    ).sortedBy {it.seq}
                    val areaInfo= GeodesicUtils.computeAreaInfo(
                        pts.map {it.toLatLng()}.toMutableList()
                    )
                    binding.lblFeatureProperties.text = StringBuilder().apply{
                        appendLine(getString(R.string.name_1, name))
                        appendLine(getString(R.string.area_1, UnitFormatter.formatArea(areaInfo.area)))
                        appendLine(getString(R.string.perimeter_1, UnitFormatter.formatDistanceUnit(areaInfo.perimeter)))
                    }.trim().toString()
                }
            }
        }
        binding.apply {
            point?.let { pt->
                val latLon= UnitFormatter.formatCoordinatePair(pt.lat,pt.lon, UtmAutoCrs())

                // The project's projection may be null, in which case no projected X and Y lines
                // are added.
                val crs = (LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projection.value
                val txt = buildString {
                    appendLine(getString(R.string.time_1, UnitFormatter.formatDateTime(pt.time)))
                    appendLine(getString(R.string.lat_1, latLon.first))
                    appendLine(getString(R.string.lon_1, latLon.second))
                    crs?.let {
                        val unit=it.unit
                        // Projected X and Y are added only for a projection other than UtmAutoCrs;
                        // the projection's unit string is appended straight after the number
                        // formatted with threeDecimalFormat.
                        if(it !is UtmAutoCrs) {
                            val projectedCoord: Vec2 = it.project(pt.lat, pt.lon)
                            val twoDec= UnitFormatter.threeDecimalFormat
                            appendLine(getString(R.string.proj_x_1, twoDec.format(projectedCoord.x)+unit))
                            appendLine(getString(R.string.proj_y_1, twoDec.format(projectedCoord.y)+unit))
                        }
                    }
                    // Elevation is always listed, but each field below is listed only when
                    // nonzero, so a stored value of exactly zero is treated as absent and is not
                    // shown.
                    appendLine(getString(R.string.elv_1, UnitFormatter.formatAltitude(pt.elv)))
                    val orthoHeight=pt.orthoHeight
                    if(orthoHeight != 0.0) appendLine(getString(R.string.ortho_ht_1, UnitFormatter.formatAltitude(orthoHeight)))
                    val fixQuality=pt.fixQuality
                    // The stored numeric fix quality is mapped through AppUtils.fromCode, and the
                    // code of the result is what gets printed.
                    if(fixQuality != 0) appendLine(getString(R.string.fix_quality_,AppUtils.fromCode(fixQuality).code))
                    val inHt=pt.instrumentHeight
                    if(inHt != 0.0) appendLine(getString(R.string.instrument_height_, UnitFormatter.formatAltitude(inHt)))
                    val horzAcc=pt.accuracyH
                    if(horzAcc != 0.0) appendLine(getString(R.string.horz_accuracy_1, UnitFormatter.formatAltitude(horzAcc)))
                    val vertAcc=pt.accuracyV
                    if(vertAcc != 0.0) appendLine(getString(R.string.vert_accuracy_1, UnitFormatter.formatAltitude(vertAcc)))
                    // Extra position data follows a blank line, with keys sorted in natural string
                    // order, which is case-sensitive: "AgeOfDifferential" comes before "HDOP", and
                    // uppercase sorts before lowercase.
                    val data=pt.getPosData()
                    if(data.isNotEmpty()) {
                        appendLine()
                        val dataKeys = data.keys.sortedWith { a,b -> a.compareTo(b) }
                        for(key in dataKeys) {
                            // Known keys get a localized label from string resources, and any
                            // other key is printed exactly as stored.
                            val label = when (key) {
                                "HDOP" -> getString(R.string.hdop)
                                "PDOP" -> getString(R.string.pdop)
                                "VDOP" -> getString(R.string.vdop)
                                "LatitudeError" -> getString(R.string.lat_error)
                                "LongitudeError" -> getString(R.string.lon_error)
                                "ElevationError" -> getString(R.string.elevation_error)
                                "SatellitesInUse" -> getString(R.string.satellites_in_use)
                                "SatellitesInView" -> getString(R.string.satellites_in_view)
                                "AgeOfDifferential" -> getString(R.string.age_of_differential)
                                "GeoidDifference" -> getString(R.string.geoid_difference)
                                "ReferenceStationID" -> getString(R.string.reference_station_id)
                                "BaselineLength" -> getString(R.string.baseline_length)
                                "CompassBearing" -> getString(R.string.compass_bearing)
                                "AveragingCount" -> getString(R.string.average_count)
                                else -> key
                            }
                            appendLine("$label: ${data[key]}")
                        }
                    }
                }
                // The label is trimmed so the trailing newline from the last appended line is not
                // shown.
                lblPointProperties.text = txt.trim()
            }
        }
        binding.apply {
            val addDataText=lblAdditionalDataTitle
            val addDescription = lblAdditionalData
            val additionalData= StringBuilder()
            // A null additional-data map is treated like an empty one, which hides both labels.
            // When point is null, neither label's visibility is changed.
            point?.let {
                val vals=it.getAdditionalData() ?: HashMap()
                if(vals.isNotEmpty()) {
                    addDescription.visibility=View.VISIBLE
                    addDataText.visibility=View.VISIBLE
                    // trimIndent removes the raw string's blank first and last lines, so this
                    // appends a newline, the heading "Additional Data:" and a newline, and the
                    // entries follow directly on the next lines.
                    additionalData.append(
                        """
                        
                        Additional Data:
                        
                        """.trimIndent()
                    )
                    // Entries are listed in the map's own iteration order and, unlike the position
                    // data above, are not sorted.
                    vals.keys.forEach { key ->
                        val value = vals[key]
                        additionalData.appendLine("$key: $value")
                    }

                    addDescription.text = additionalData.toString()
                } else {
                    addDescription.visibility=View.GONE
                    addDataText.visibility=View.GONE
                }
            }
        }
        // Runs only after point, feature and layer have loaded, because showAttributesFragment
        // returns early when the feature or layer is null.
        showAttributesFragment()
        binding.btnLocatePoint.setOnClickListener(FeatureListActionListener(this, 6))

        // The last setup step, reached only when every load succeeded; it is matched by removals
        // in onDestroyView, onDetach and checkAttributesSaved.
        LocationManager2.addLocationListener(this)
    }
    /**
     * The fix is handed to a DispatchRunnable posted to the UI thread; when the fragment has no
     * activity, the update is dropped.
     */
    override fun onLocationChanged(location: GnssFix) {
        activity?.runOnUiThread(DispatchRunnable(27, this, location))
    }

    /**
     * Fills the remarks box and puts a new AttributeListFragment, with "layerId" and "featureId"
     * arguments, into attrFragmentContainer. Each call replaces the previous child and overwrites
     * attributesFragment, which checkAttributesSaved and saveAttributes read later.
     */
    fun showAttributesFragment() {
        val binding = binding
        val feature = feature
        val featureLayer = layer
        if(binding==null || feature==null || featureLayer==null) return
        binding.apply {
            txtRemarks.setText(feature.remarks)
            val layerId=featureLayer.uuid
            val featureId=feature.uuid
            val bundle= Bundle().apply {
                putString("layerId",layerId)
                putString("featureId", featureId)
            }
            attributesFragment= AttributeListFragment().apply {
                arguments=bundle
            }

            // commit schedules the transaction rather than running it at once, so the child's view
            // does not exist yet when this method returns.
            childFragmentManager.beginTransaction().replace(
                R.id.attrFragmentContainer,
                attributesFragment!!
            ).commit()
        }
    }

    /**
     * Closes the sidebar, first asking to save when the attributes fragment is marked saved and
     * any attribute differs from the stored value. A fragment that is not marked saved, or has no
     * featureId, skips the comparison and closes at once.
     */
    fun checkAttributesSaved() {
        val fragment=attributesFragment
        if(fragment != null && fragment.saved) {
            val fId = fragment.featureId
            if (fId != null) {
                val featureAttr= GeoUtils.loadAttributesForFeature(
                    LoadingDialogs.openProject.value
                        ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                    fId
                )
                // An attribute with no stored row is compared against "", so an empty current
                // value counts as unchanged, while a stored "A" against a current "B" opens the
                // dialog.
                fragment.attributes.forEach { attribute->
                    val originalValue=featureAttr.firstOrNull {
                        it.fieldId == attribute.fieldId
                    }?.value ?: ""
                    val currentValue=attribute.currentValue

                    if (currentValue != originalValue) {
                        val context = requireContext()
                        val dialog = ConfirmDialogFragment()
                        val negativeText = context.getString(R.string.no)
                        val title = context.getString(R.string.save_attributes)
                        val message = context.getString(R.string.attributes_modified_msg)
                        dialog.newInstance(
                            title, message,
                            context.getString(R.string.yes), negativeText, false
                        )
                        // Yes saves the attributes before closing; No closes without saving. Both
                        // unregister the listener and close through MainActivity the same way the
                        // no-change path below does.
                        dialog.onPositive = {
                            saveAttributes()
                            LocationManager2.removeLocationListener(this@PointInfoFragment)
                            listener?.let { (it as MainActivity).closeSidebarFragment(true) }
                        }
                        dialog.onNegative = {
                            LocationManager2.removeLocationListener(this@PointInfoFragment)
                            listener?.let { (it as MainActivity).closeSidebarFragment(true) }
                        }
                        dialog.show(parentFragmentManager, "")
                        // Returning here means only one dialog is shown for the first differing
                        // attribute, and the close below is left to the dialog's buttons.
                        return
                    }
                }
            }
        }
        // Reached when nothing differs or no comparison was made; the sidebar closes without
        // asking.
        LocationManager2.removeLocationListener(this@PointInfoFragment)
        listener?.let { (it as MainActivity).closeSidebarFragment(true) }
    }

    /**
     * Success is decided by attributesFragment.saveFeature; a null attributesFragment makes the
     * safe call yield null, which is not true, so the failure toast is shown.
     */
    fun saveAttributes() {
        val feature=feature
        if(feature==null) return
        val fId = feature.uuid
        if (attributesFragment?.saveFeature(fId)==true) {
            Toast.makeText(
                requireContext(), getString(R.string.attributes_saved), Toast.LENGTH_SHORT
            ).show()
            // After a successful save, the feature is passed to the layer manager's addFeature
            // under its layer id.
            val tileProvider=viewModel.layerManager.layers
            tileProvider.addFeature(feature.layerId, fId)
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.failed_to_save_attributes),
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Save remarks to database
     */
    fun saveRemarks() {
        // The trimmed text is stored in the in-memory feature before the database call, and any
        // exception from the project lookup or toContentValues ends in the save_error toast
        // instead of escaping.
        val binding=binding
        if(feature==null || binding==null) return
        try {
            val remarks = binding.txtRemarks.text.toString().trim()
            feature!!.remarks = remarks
            // When no project is open, openLastProject is tried; if the value is still null, the
            // !! throws, and the catch block below handles it.
            val project = LoadingDialogs.openProject.value ?: run {
                GeoUtils.openLastProject()
                LoadingDialogs.openProject.value!!
            }
            // The feature is written to the project through toContentValues with true as its
            // second argument; "saved" is shown only if this returns without throwing.
            feature!!.toContentValues(project, true)
            Toast.makeText(requireContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), getString(R.string.save_error), Toast.LENGTH_SHORT).show()
        }
    }
}
