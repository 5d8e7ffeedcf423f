/*
 * Shows one saved track and a selected vertex of it in the sidebar. onCreateView builds a
 * FormLayoutBinding from required child views; onViewCreated loads the track named by the
 * track_uuid argument and its points, finds the vertex named by point_uuid, and wires the buttons.
 * selectedIndex is the shared cursor: the previous and next buttons move it, moveToTrackPoint
 * centres the map on it and showPointDetails clamps it and writes that vertex's fields. Missing
 * arguments or an unknown track close the sidebar, and the binding is cleared in onDestroyView so
 * later uses of it return early.
 */
package app.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.data.model.Track
import app.data.model.TrackPoint
import app.gnss.AppUtils
import app.gnss3.FixType
import app.io.getIntColumn
import app.io.getStringColumn
import app.map4.MapViewModel
import app.colorpicker.ColorPickerDialog
import app.geo.GeoUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.binding.FormLayoutBinding
import crs.Crs
import crs.UtmAutoCrs
import geodesy.GeodesicUtils
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class TrackInfoFragment : SidebarFragment() {

	var trackUuid: String? = null
	private var pointUuid: String? = null
	var currentTrack: Track? = null
	/**
	 * All vertices of currentTrack in the order loadPointsForFeature returns them; selectedIndex
	 * points into this list, with -1 meaning nothing selected yet.
	 */
	private var points: ArrayList<TrackPoint> = arrayListOf()
	private var selectedIndex = -1
	
	private var binding: FormLayoutBinding? = null

	val viewModel: MapViewModel by activityViewModels()

	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_track_info_sidebar, container, false)
		
		// Looks up a required child view, failing with the view's resource name when it is missing
		fun <T : View> findRequired(id: Int): T =
			ViewBindings.findChildViewById<T>(view, id)
				?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
		
		val btnClose = findRequired<ImageButton>(R.id.btnClose)
		val btnColor = findRequired<ImageButton>(R.id.btnColor)
		val btnDelete = findRequired<ImageButton>(R.id.btnDelete)
		val btnMaximize = findRequired<ImageButton>(R.id.btnMaximize)
		val btnNextVertex = findRequired<ImageButton>(R.id.btnNextVertex)
		val btnPreviousVertex = findRequired<ImageButton>(R.id.btnPreviousVertex)
		val btnSaveRemarks = findRequired<ImageButton>(R.id.btnSaveRemarks)
		// Lookups whose result is dropped only make view creation fail at once, naming the id,
		// when the layout lacks that view.
		findRequired<TextView>(R.id.lblDescription)
		findRequired<TextView>(R.id.lblLineColor)
		val lblPointProperties = findRequired<TextView>(R.id.lblPointProperties)
		findRequired<TextView>(R.id.textView68)
		findRequired<TextView>(R.id.textView7)
		val txtProperties = findRequired<TextView>(R.id.txtProperties)
		findRequired<TextView>(R.id.txtPropertiesTitle)
		val txtRemarks = findRequired<EditText>(R.id.txtRemarks)
		
		val root = view as ConstraintLayout
		binding = FormLayoutBinding(
			root,
			btnClose,
			btnColor,
			btnDelete,
			btnMaximize,
			btnNextVertex,
			btnPreviousVertex,
			btnSaveRemarks,
			lblPointProperties,
			txtProperties,
			txtRemarks,
		)
		return root
	}

	
	/**
	 * Cleared before super so destroyed views stay unreachable; every later use of binding goes
	 * through a null check and returns early.
	 */
	override fun onDestroyView() {
		binding = null
		super.onDestroyView()
	}

	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val binding = binding ?: return
		
		val colorButton = binding.spinnerSecond
		val maximizeButton = binding.inputValue
		
		// With no open project the view stays unwired, so even the close button gets no listener.
		val db = LoadingDialogs.openProject.value ?: return
		
		arguments?.let {
			trackUuid = it.getString("track_uuid")
			pointUuid = it.getString("point_uuid")
		}
		
		val uuid = trackUuid
		val key = pointUuid
		// Both ids are required; either one missing closes the sidebar and stops setup.
		if (uuid == null || key == null) {
			listener?.let { (it as MainActivity).closeSidebarFragment(true) }
			return
		}
		
		var loadedTrack: Track? = null
		val cursor = db.rawQueryWithArgs("SELECT * FROM tracks WHERE uuid=?", arrayOf(uuid))
		cursor?.use {
			if (it.moveToFirst()) {
				loadedTrack = Track(
					uuid = it.getStringColumn("uuid"),
					color = it.getIntColumn(0, "color"),
					name = it.getStringColumn("name"),
					remarks = it.getStringColumn("description"),
				)
			}
		}
		this.currentTrack = loadedTrack
		
		// An unknown track closes the sidebar like missing arguments do.
		this.points = GeoUtils.loadPointsForFeature(db, loadedTrack?.uuid ?: run {
			listener?.let { (it as MainActivity).closeSidebarFragment(true) }
			return
		})
		
		// indexOfFirst gives -1 when point_uuid is not among the points; showPointDetails then
		// clamps it to 0, so the first vertex is shown.
		selectedIndex = points.indexOfFirst { it.uuid == key }
		
		binding.spinnerFirst.setOnClickListener {
			listener?.let { (it as MainActivity).closeSidebarFragment(true) }
		}
		
		maximizeButton.setOnClickListener {
			(listener as MainActivity?)?.toggleSidebarWidth()
			updateMaximizeIcon(it as ImageButton)
		}
		
		// Sets the icon once for the starting width; the click handler repeats this after each
		// toggle.
		updateMaximizeIcon(maximizeButton as ImageButton)
		
		val track = currentTrack ?: return
		colorButton.setBackgroundColor(track.color)
		(binding.inputLayoutExtra as EditText).setText(track.remarks)
		
		// Update Subtitle
		if (points.isNotEmpty()) {
			val latLngs = points.map { it.toLatLng() }
			val distance = GeodesicUtils.pathLength(latLngs)

			val nameLabel = getString(R.string.name_1, track.name)
			val lengthLabel = getString(R.string.length_1, UnitFormatter.formatDistanceUnit(distance))
			val pointsLabel = getString(R.string.points_1, points.size)
			val startTimeLabel = getString(R.string.start_time_1, UnitFormatter.formatDateTime(points.first().time))
			val endTimeLabel = getString(R.string.end_time_1, UnitFormatter.formatDateTime(points.last().time))
			
			// The subtitle is written only when there are points, since first() and last() would
			// throw on an empty list; a track with none keeps whatever subtitleText already held.
			binding.subtitleText.text = "$nameLabel\n$lengthLabel\n$pointsLabel\n$startTimeLabel\n$endTimeLabel\n"
		}
		
		// Set info for selected point
		showPointDetails()
		
		// The picker starts from the saved track colour; its result is handled by MultiRoleHandler
		// mode 0 with this fragment and binding.
		colorButton.setOnClickListener {
			val dialog = ColorPickerDialog()
			dialog.color = track.color
			dialog.showOpacity = true
			dialog.listener = MultiRoleHandler(0, this, binding)
			dialog.show(parentFragmentManager, "")
		}
		// btnSaveRemarks
		binding.inputLayoutValue.setOnClickListener(ActionClickListener2(this, binding, db, 0))
		// btnDelete: asks first; DialogClickListener 0 deletes the track and closes the sidebar.
		binding.inputName.setOnClickListener {
			MaterialAlertDialogBuilder(requireContext())
				.setTitle(R.string.delete_track)
				.setMessage(getString(R.string.delete_track_msg, track.name))
				.setIcon(R.drawable.baseline_warning_36)
				.setPositiveButton(R.string.yes, DialogClickListener(0, track, this))
				.setNegativeButton(R.string.no, null)
				.show()
		}
		binding.inputLayoutName.setOnClickListener {
			// At index 0 the index stays put but the map is still recentred and the details
			// redrawn; the next button behaves the same at the last index.
			if (selectedIndex > 0) selectedIndex--
			moveToTrackPoint(selectedIndex)
			showPointDetails()
		}
		// btnNextVertex
		binding.inputExtra.setOnClickListener {
			if (selectedIndex < points.size - 1) selectedIndex++
			moveToTrackPoint(selectedIndex)
			showPointDetails()
		}
		
	}

	
	/** Centres the map on the vertex at index (at the zoom MapViewModel uses for a single point). */
	private fun moveToTrackPoint(index: Int) {
		// getOrNull turns an index of -1 or an empty point list into a no-op.
		val p = points.getOrNull(index) ?: return
		viewModel.moveCamera(p.toLatLng(), 16f)
	}

	
	override fun getTitle(): String {
		return "Track Info: $trackUuid"
	}

	
	/**
	 * Clamps selectedIndex into the list before reading it: with 5 points, 7 becomes 4 and -1
	 * becomes 0. With no points both steps run (-1 to 0, then 0 to -1), so the text is cleared
	 * instead.
	 */
	private fun showPointDetails() {
		val binding = binding ?: return
		val vertexText = binding.titleText
		
		if (selectedIndex < 0) selectedIndex = 0
		if (selectedIndex >= points.size) selectedIndex = points.size - 1
		
		val index = selectedIndex
		if (index < 0) {
			vertexText.text = ""
			return
		}

		val v = points[index]
		
		val lat = v.lat
		val lon = v.lon
		
		val db = LoadingDialogs.openProject.value
		// Coordinates are formatted in the open project's projection, or in UtmAutoCrs when there
		// is no open project or its projection value is null.
		val proj = (db?.projection?.value as Crs?) ?: UtmAutoCrs()
		val (latStr, lonStr) = UnitFormatter.formatCoordinatePair(lat, lon, proj)
		
		val details = buildString {
			append(getString(R.string.vertex_index_, selectedIndex)).append("\n\n")
			append(getString(R.string.time_1, UnitFormatter.formatDateTime(v.time))).append("\n")
			append(getString(R.string.lat_1, latStr)).append("\n")
			append(getString(R.string.lon_1, lonStr)).append("\n")
			append(getString(R.string.elv_1, UnitFormatter.formatAltitude(v.elv))).append("\n")
			
			// Optional fields are written only when non-zero, so a stored 0 counts as absent: a
			// point with accuracyV 0.0 gets no vertical accuracy line.
			val ortho = v.orthoHeight
			if (ortho != 0.0) {
				append(getString(R.string.ortho_ht_1, UnitFormatter.formatAltitude(ortho))).append("\n")
			}
			val fixQuality = v.fixQuality
			if (fixQuality != 0) {
				// The numeric code is shown as the label that AppUtils.fromCode maps it to.
				append(getString(R.string.fix_quality_, AppUtils.fromCode(fixQuality).label)).append("\n")
			}
			val instrumentHeight = v.instrumentHeight
			if (instrumentHeight != 0.0) {
				append(getString(R.string.instrument_height_, UnitFormatter.formatAltitude(
					instrumentHeight
				))).append("\n")
			}
			val accuracyH = v.accuracyH
			if (accuracyH != 0.0) {
				append(getString(R.string.horz_accuracy_1, UnitFormatter.formatAltitude(accuracyH))).append("\n")
			}
			val accuracyV = v.accuracyV
			if (accuracyV != 0.0) {
				append(getString(R.string.vert_accuracy_1, UnitFormatter.formatAltitude(accuracyV))).append("\n")
			}
			
			val posData = v.getPosData()
			if (posData.isNotEmpty()) {
				append("\n")
				// Extra position data follows a blank line, with keys ordered by ItemComparator(7)
				// rather than map order.
				posData.keys.sortedWith(ItemComparator(7)).forEach {
					append("$it: ${posData[it]}").append("\n")
				}
			}
		}
		// trim drops the trailing newline left by the last append.
		vertexText.text = details.trim()
		
	}
	
	
}
