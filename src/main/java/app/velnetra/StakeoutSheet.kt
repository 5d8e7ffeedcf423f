/*
 * Runs a stakeout bottom sheet that guides the user from the current GNSS position to a target on
 * a point or a polyline. setVertices stores the vertices, picks a projected CRS and projects them,
 * and it must run before recalculate reads the lateinit transform. Location fixes go to
 * recalculate, which works out the chainage, the signed offset and the target point, either the
 * nearest point on the line shifted by the target offset or the point at the target chainage. It
 * then posts label updates and draws a line and a cross marker through the shared MapViewModel's
 * routeRenderer. Compass bearings rotate the compass and target markers, and onDestroyView
 * unregisters the callbacks and removes the map objects.
 */
package app.velnetra

import app.callbacks.requireValue
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ui.bottomsheet.TransparentBottomSheet
import crs.Crs
import crs.UtmAutoCrs
import app.ui.binding.MeasurementBinding
import app.geo2.LatLngAlt
import app.geo2.Vec2
import app.geo2.Vec3
import app.gnss.GnssFix
import app.gnss.CompassSensor
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.LocationObserver
import app.map4.MapViewModel
import map.RouteRenderer
import np.com.softwel.swmaps.R
import app.context.ProjectHelper
import crs2.EpsgProjectedCrs
import app.util.DisplayScale
import app.callbacks.LoadingDialogs
import app.callbacks.UnitFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The sheet registers itself with LocationManager2 for fixes and with CompassSensor for bearings.
 * Both callbacks read and write the fields below.
 */
class StakeoutSheet: TransparentBottomSheet(), LocationListener2, LocationObserver {
    /**
     * Set in onCreateView and nulled in onDestroyView. UI code copies it to a local and returns
     * when it is null, because location and compass callbacks can still run after the view is
     * gone.
     */
    var binding: MeasurementBinding? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.sheet_map_layout, container, false)
        // Every view is required; the first missing one is reported by its id
        var id = R.id.bearingMarker
        // run is inline, so return@run leaves only the block and falls through to the throw below,
        // while the return root inside the block returns from onCreateView itself.
        run {
            val bearingMarker = ViewBindings.findChildViewById<FrameLayout>(view, id) ?: return@run
            id = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
            id = R.id.btnVelneTraSettings
            val btnVelneTraSettings = ViewBindings.findChildViewById<FloatingActionButton>(view, id) ?: return@run
            id = R.id.btnZoomIn
            val btnZoomIn = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
            id = R.id.btnZoomOut
            val btnZoomOut = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
            // Throws ClassCastException if the layout's root element is not a ConstraintLayout.
            val root = view as ConstraintLayout
            id = R.id.imgCompass
            val imgCompass = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.lblAccH
            val lblAccH = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblAccV
            val lblAccV = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblCh
            val lblCh = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblDAng
            val lblDAng = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblDr
            val lblDr = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblDx
            val lblDx = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblDy
            val lblDy = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblDz
            val lblDz = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblElevation
            val lblElevation = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblElvTitle
            val lblElvTitle = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblFix
            val lblFix = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblVelneTraSettings
            val lblVelneTraSettings = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblOffset
            val lblOffset = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblSettingsTitle
            // Only the presence of this view and those below it without a name is checked. They
            // are not passed to the binding.
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lblXY
            val lblXY = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.lineLayoutRow
            val lineLayoutRow = ViewBindings.findChildViewById<TableRow>(view, id) ?: return@run
            id = R.id.velneTraOptions
            val velneTraOptions = ViewBindings.findChildViewById<Group>(view, id) ?: return@run
            id = R.id.linearLayout4
            ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.tableLayout5
            ViewBindings.findChildViewById<TableLayout>(view, id) ?: return@run
            id = R.id.textView73
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView74
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView75
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView76
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView77
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView78
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView79
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView80
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView81
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.textView82
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.txtTitle
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            // The arguments are positional and must follow MeasurementBinding's constructor order.
            binding = MeasurementBinding(root, bearingMarker, btnClose, btnVelneTraSettings, btnZoomIn,
                    btnZoomOut, imgCompass, lblAccH, lblAccV, lblCh, lblDAng, lblDr, lblDx, lblDy, lblDz,
                    lblElevation, lblElvTitle, lblFix, lblVelneTraSettings, lblOffset, lblXY,
                    lineLayoutRow, velneTraOptions)
            return root
        }
        // The lookups above return early on the first missing view, so id still holds that view's
        // id here.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val velneTraOptions = binding.velneTraOptions

        // Registered here and unregistered in onDestroyView, so location and bearing callbacks
        // stop once the view is gone.
        LocationManager2.addLocationListener(this)
        // The same instance is removed from this shared listener collection in onDestroyView.
        CompassSensor.listeners.add(this)
        // Stakeout settings only apply to a line, so they are hidden when there is a single vertex
        // or none.
        if (vertices.size > 1) {
            velneTraOptions.visibility = View.VISIBLE
            updateSettingsLabel()
        } else
            velneTraOptions.visibility = View.GONE

        // Starting from the last known fix lets the values fill in before the next location update
        // arrives.
        currentLocation = LocationManager2.getLastLocation()
        // Update data automatically if location is avail
        recalculate()
        // Button actions
        binding.btnClose.setOnClickListener {
            dismiss()
        }

        binding.btnVelneTraSettings.setOnClickListener {
            // This only flips the group between VISIBLE and GONE. The settings label is not
            // rebuilt here, so it keeps the text from the last updateSettingsLabel call.
            var visible = velneTraOptions.visibility == View.VISIBLE
            visible = !visible
            if (visible)
                velneTraOptions.visibility = View.VISIBLE
            else
                velneTraOptions.visibility = View.GONE
        }

        binding.btnZoomIn.setOnClickListener {
            // googleMap may be null before the map is ready. The safe call makes the zoom buttons
            // do nothing in that case.
            getViewModel().googleMap?.animateCamera(CameraUpdateFactory.zoomIn())
        }

        binding.btnZoomOut.setOnClickListener {
            getViewModel().googleMap?.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    /**
     * Builds one "name: value" line per setting. For example, an offset of 2 and a start chainage
     * of 100 give two lines, and the target chainage and angle lines are left out while they are 0
     * or negative.
     */
    fun updateSettingsLabel() {
        val binding = binding ?: return
        val builder = StringBuilder()

        builder.append(getString(R.string.target_offset))
        // The target offset is always listed, even at 0. Chainages and angle are listed only when
        // greater than 0, so a negative angle is not shown.
        builder.append(": ${UnitFormatter.formatDistanceUnit(DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_TARGET_OFFSET", 0.0))}\n")

        if (DisplayScale.startChainage > 0.0) {
            builder.append(getString(R.string.start_chainage))
            builder.append(": ${UnitFormatter.formatDistanceSplit(DisplayScale.startChainage)}\n")
        }

        if (DisplayScale.targetChainage > 0.0) {
            builder.append(getString(R.string.target_chainage))
            builder.append(": ${UnitFormatter.formatDistanceSplit(DisplayScale.targetChainage)}\n")
        }

        if (DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_ANGLE", 0.0) > 0.0) {
            builder.append(getString(R.string.angle))
            // The angle uses Double's default text, e.g. 45.0, and no unit formatter.
            builder.append(": ${DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_ANGLE", 0.0)}\n")
        }

        binding.lblVelneTraSettings.text = builder.toString()
    }


    /**
     * Latest fix. onLocationChanged writes it, and recalculate and placeMarker read it.
     */
    var currentLocation: GnssFix? = null

    /**
     * Each fix triggers a full recalculation. The math runs on the calling thread, and only the
     * view updates are posted with runOnUiThread.
     */
    override fun onLocationChanged(location: GnssFix) {
        currentLocation = location
        recalculate()
    }

    /**
     * Last bearing from CompassSensor, in degrees, kept so it can be applied when the display is
     * rotated.
     */
    var bearing = 0.0

    override fun onBearingChanged(bearing: Double) {
        this.bearing = bearing
        // Nothing rotates until recalculate has run with a fix and set both a target and a
        // position.
        val t = targetPoint ?: return
        val user = currentPosition ?: return
        val delta = t - user
        // Azimuth from the current position to the target, in degrees
        val deltaBearingDeg: Double = this.bearing - atan2(delta.x, delta.y) * 180.0 / Math.PI
        var finalBearing = deltaBearingDeg

        // Folds the difference into the range -180 to 180, e.g. 350 becomes -10 and -200 becomes
        // 160.
        while (finalBearing > 180.0)
            finalBearing -= 360.0

        while (finalBearing < -180.0)
            finalBearing += 360.0

        // requireActivity throws if the fragment is no longer attached when a bearing arrives.
        requireActivity().runOnUiThread {
            val binding = binding ?: return@runOnUiThread
            // Heading-up display: the compass turns to north and the marker to the target.
            binding.imgCompass.rotation = (-this.bearing).toFloat()
            binding.bearingMarker.rotation = (-finalBearing).toFloat()
        }
    }

    override fun needsBackgroundUpdates(): Boolean { return false }

    /**
     * Horizontal distance along the line from its first vertex to the nearest point, without the
     * start chainage, which is added only for display.
     */
    var chainage = 0.0
    /**
     * Signed distance from the line. It is positive when left is true, and for a single vertex it
     * is the unsigned 3D distance.
     */
    var offset = 0.0
    /**
     * Projected x and y of the latest fix, with its altitude as z.
     */
    var currentPosition: Vec3? = null
    /**
     * The point the user is guided to. It keeps its last value when a pass sets no new one.
     */
    var targetPoint: Vec3? = null
    var chainagePoint: Vec3? = null
    private lateinit var transform: Crs
    var compassRotation = 0f
    var lastZoom = 0f
    /**
     * A copy of transform.scale, taken each time setVertices assigns transform.
     */
    var scaleFactor: Double = 1.0


    fun recalculate() {
        val lastLocation = currentLocation
        if (lastLocation != null) {
            // Cleared on every pass so a chainage point from an earlier position or setting never
            // survives a pass that finds none.
            chainagePoint = null

            val transform = transform
            val latLng = LatLng(lastLocation.latitude, lastLocation.longitude)
            val prj = transform.project(latLng.latitude, latLng.longitude)
            // The fix altitude is kept as z, so the vertical difference (Dz) and the single-vertex
            // distance include height.
            val current = Vec3(prj.x, prj.y, lastLocation.altitude)
            currentPosition = current

            // There are no vertices to work with
            if (projectedVertices.isEmpty()) {
                // targetPoint is not touched here, so it stays null at first and the display shows
                // n/a.
                chainage = 0.0
                offset = 0.0
            } else if (projectedVertices.size == 1) {
                // With a single vertex the target is the vertex itself, and the target offset,
                // target chainage and angle settings are ignored.
                val t = projectedVertices.first()
                targetPoint = t
                chainage = 0.0
                // With a single vertex the offset is the straight 3D distance to it, altitude
                // included.
                offset = sqrt((t - current).x.pow(2)+(t - current).y.pow(2)+(t - current).z.pow(2))
            } else {
                val target = current.toVec2()
                if (projectedVertices.isNotEmpty()) {
                    val first = projectedVertices.first()
                    // The search starts with the first vertex as the best candidate (chainage 0,
                    // left false). Because the comparison is strict, a later point replaces it
                    // only when it is strictly closer.
                    var minD = sqrt((first.x - target.x).pow(2)+(first.y - target.y).pow(2))
                    var minPoint = first
                    var minChainage = 0.0
                    var left = false
                    // Running horizontal length of all segments before segment i.
                    var sum = 0.0
                    for (i in 1 until projectedVertices.size) {
                        val p1 = projectedVertices[i - 1].toVec2()
                        val p2 = projectedVertices[i].toVec2()
                        val d = (p2 - p1).length()
                        val e = (p2 - p1).normalized()
                        val q = target - p1
                        // Vector from p1 along the segment to the foot of the perpendicular from
                        // the position.
                        val along = e.scaled(q.dot(e))
                        // Rise per horizontal meter. For example, a 10 m segment rising 2 m places
                        // a point 5 m along it 1 m higher than p1.
                        val slope = (projectedVertices[i].z - projectedVertices[i - 1].z) / d

                        // Signed length of the projection of the position onto the segment. Below
                        // 0 or beyond d, the nearest point clamps to the segment's start or end
                        // vertex.
                        val ld = q.dot(e)
                        // Nearest point on the segment, with the elevation interpolated along it
                        val m =
                                if (ld < 0)
                                    projectedVertices[i - 1]
                                else if (ld > d)
                                    projectedVertices[i]
                                else
                                    projectedVertices[i - 1] + along + Vec3(0.0, 0.0, along.length() * slope)
                        // Only the horizontal distance is compared, so elevation never affects
                        // which segment wins.
                        val distance = (m.toVec2() - target).length()

                        // On equal distances the earlier segment keeps the match.
                        if (distance < minD) {
                            minD = distance
                            minPoint = m
                            // Chainage accumulates the full lengths of earlier segments plus the
                            // distance into the segment holding the nearest point.
                            minChainage = sum + (m - projectedVertices[i - 1]).length()
                            val qn = q.normalized()
                            // left is true when the cross product of e and q is zero or negative,
                            // so it is also true for a position exactly on the line. It sets the
                            // sign of offset and the side the target offset is applied to.
                            left = qn.y * e.x - e.y * qn.x <= 0
                        }
                        // The full segment length is added whether or not this segment held the
                        // nearest point, so later chainages count from the line's start.
                        sum += d
                    }

                    // Unit vector from the nearest point toward the current position, in the
                    // horizontal plane.
                    val t = (current.toVec2() - minPoint.toVec2()).normalized()
                    val dist = t.scaled(if (left) 1.0 else -1.0)
                    // A positive LAYOUT_TARGET_OFFSET moves the target from the nearest point
                    // toward the position when left is true, and away from it otherwise.
                    targetPoint = minPoint + dist.scaled(DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_TARGET_OFFSET", 0.0))
                    chainage = minChainage
                    // For example, a position 3 m from the line with left false gives an offset of
                    // -3.
                    offset = (if (left) minD else -minD)
                }

                // Target chainage
                if (DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_TARGET_CHAINAGE", -1.0) >= 0) {
                    // Distance along the line from its first vertex. For example, target 150 with
                    // start chainage 100 gives 50 m.
                    val chainageOffset = DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_TARGET_CHAINAGE", -1.0)-DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_START_CH", 0.0)
                    val vertices = projectedVertices
                    var distance = 0.0
                    for (i in 1 until vertices.size) {
                        val a = vertices[i - 1]
                        val b = vertices[i]
                        // Horizontal segment length, which matches how chainage is measured in the
                        // nearest-point search.
                        val d = (b - a).toVec2().length()
                        val direction = (b - a).toVec2().normalized()

                        // Chainage point found on line segment
                        if (distance <= chainageOffset) {
                            // At an exact vertex both adjoining segments match, and the later one
                            // wins. Past the end of the line none match, so chainagePoint stays
                            // null and the nearest-point target is kept.
                            if (distance + d >= chainageOffset) {
                                val pointAtChainage = a + direction.scaled(chainageOffset - distance)
                                chainagePoint = pointAtChainage
                                // Segment normal (direction crossed with the z axis)
                                val normalX = direction.y * 1.0 - 0.0
                                val normalY = 0.0 - direction.x * 1.0
                                // The Float literal is widened to Double. Degrees are converted to
                                // radians.
                                val rotationAngle = DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_ANGLE", 0.0) * Math.PI / 180f
                                val cos = cos(rotationAngle)
                                val sin = sin(rotationAngle)
                                val targetOffset = DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_TARGET_OFFSET", 0.0)

                                // Offset the target point along the normal, rotated by the layout angle
                                targetPoint = pointAtChainage + Vec2((sin * normalY + cos * normalX) * targetOffset, (normalY * cos + -sin * normalX) * targetOffset, 0.0 * targetOffset)
                            }
                        }

                        // Added after the checks, so distance is where the next segment starts.
                        distance += d
                    }
                }
            }
        }

        requireActivity().runOnUiThread {
            val binding = binding ?: return@runOnUiThread
            // The line layout row appears only when the sheet has a line to stake out.
            binding.lineLayoutRow.visibility = if (vertices.size > 1) View.VISIBLE else View.GONE
            val fix = currentLocation
            val current = currentPosition
            val target = targetPoint
            if (fix == null || current == null || target == null) {
                // Only the distance label is reset. The other labels keep their values from the
                // last complete pass.
                binding.lblDr.text = getString(R.string.n_a)
                return@runOnUiThread
            }
            // Offsets, horizontal distance and grid bearing from the position to the target.
            val delta = target - current
            val distance = delta.toVec2().length()
            // The azimuth is shifted into 0 to 360. For example, a target due west, delta (-1, 0),
            // gives -90, which becomes 270.
            var azimuth = atan2(delta.x, delta.y) * 180.0 / Math.PI
            if (azimuth < 0) azimuth += 360.0
            binding.lblFix.text = fix.fixType.label
            // Chainage counts from the start chainage (-1 when unset) at the first vertex.
            val startChainage = DisplayScale.getDouble(ProjectHelper.getPreferences(), "LAYOUT_START_CH", 0.0)
            // For example, a start of 100 and a chainage of 25.5 show as 125.5. An unset start
            // (-1) is clamped to 0.
            binding.lblCh.text = UnitFormatter.formatDistanceSplit(startChainage.coerceAtLeast(0.0) + chainage)
            binding.lblOffset.text = UnitFormatter.formatDistanceUnit(offset)
            binding.lblDx.text = UnitFormatter.formatDistanceUnit(delta.x)
            binding.lblDy.text = UnitFormatter.formatDistanceUnit(delta.y)
            binding.lblDz.text = UnitFormatter.formatDistanceUnit(delta.z)
            binding.lblDr.text = UnitFormatter.formatDistanceUnit(distance)
            binding.lblDAng.text = UnitFormatter.formatBearing(azimuth)
            binding.lblElevation.text = UnitFormatter.formatAltitude(fix.altitude)
            binding.lblAccH.text = UnitFormatter.formatDistanceUnit(fix.horizontalAccuracy)
            binding.lblAccV.text = UnitFormatter.formatDistanceUnit(fix.verticalAccuracy)
            // The coordinates are in the projected CRS, and the CRS unit is appended, "m" for the
            // automatic UTM case.
            binding.lblXY.text = UnitFormatter.threeDecimalFormat.format(current.x) + ", " +
                    UnitFormatter.threeDecimalFormat.format(current.y) + " " + transform.unit

            // The stakeout line from the position to the target, with a cross at the target.
            // onDestroyView removes both.
            val renderer = getViewModel().routeRenderer
            // The target is converted back to latitude and longitude because the map draws in
            // geographic coordinates.
            val to = transform.unproject(target.toVec2())
            // The previous line is removed before the new one is added, so each pass leaves a
            // single line on the map.
            renderer.polyline?.remove()
            renderer.polyline = renderer.addPolyline(LatLng(fix.latitude, fix.longitude), to, Color.CYAN)
            renderer.marker?.remove()
            // When googleMap is null, the marker reference becomes null and no cross is drawn.
            renderer.marker = getViewModel().googleMap?.addMarker(
                MarkerOptions().position(to).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(RouteRenderer.crossBitmap))
            )
            renderer.highlighted = true
            // In drawing mode the drawing view is marked for redraw so it picks up the new line
            // and marker.
            if (getViewModel().drawingMode.value == true)
                getViewModel().getDrawingView()?.redrawPending = true
        }
    }

    /**
     * activityViewModels shares one MapViewModel with the activity, so googleMap and routeRenderer
     * are the same objects other screens use.
     */
    private val mapViewModel: MapViewModel by activityViewModels()
    fun getViewModel(): MapViewModel {
        return mapViewModel
    }

    fun getMarkerSize(): Int {
        // The size is 25 in drawing mode and 21 otherwise.
        return if (getViewModel().drawingMode.value == true) 25 else 21
    }

    /**
     * Throws UninitializedPropertyAccessException when setVertices has not assigned a transform.
     */
    fun getTransform(): Crs { return transform }

    override fun onDestroyView() {
        // The callbacks are unregistered first, so no new fix or bearing starts a recalculation
        // while the map objects are being cleared.
        LocationManager2.removeLocationListener(this)
        CompassSensor.listeners.remove(this)

        // Hide everything
        val map = getViewModel()

        // Remove markers
        val renderer = map.routeRenderer
        // renderer.map is the object whose drawing mode decides whether a redraw is requested
        // below.
        val owner = renderer.map

        // Removing the map objects and then nulling the references keeps later code from removing
        // or reusing them after this sheet is gone.
        renderer.marker?.remove()
        renderer.polyline?.remove()
        renderer.selectedPolyline?.remove()
        renderer.marker = null
        renderer.polyline = null
        renderer.selectedPolyline = null
        renderer.highlighted = false

        // In drawing mode the drawing view is asked to redraw so the removed markers disappear
        // from it as well.
        if (owner.drawingMode.value == true)
            owner.getDrawingView()?.redrawPending = true

        // Cleared before the view is destroyed. Methods that use binding return early once it is
        // null.
        this.binding = null
        // super runs last, after the map objects and binding have been cleared.
        super.onDestroyView()
    }

    /**
     * Adds a marker at the last fix. The reference is not kept, so the marker is not among those
     * onDestroyView removes.
     */
    fun placeMarker() {
        val lastLocation = currentLocation ?: return
        val latLng = LatLng(lastLocation.latitude, lastLocation.longitude)

        val googleMapView = getViewModel().googleMap
        val gm = googleMapView ?: return
        val activity = activity ?: return

        // GoogleMap calls must run on the main thread, and location callbacks may arrive on
        // another.
        activity.runOnUiThread {
            // Draw current position
            val userLocationDrawable = ContextCompat.getDrawable(activity, R.drawable.gps_location_not_fixed)!!

            val markerOptions = MarkerOptions()
                .position(latLng)
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        userLocationDrawable.toBitmap(35, 35)
                    )
                )
                .flat(true)
                .anchor(0.5f, 0.5f)

            gm.addMarker(markerOptions)
        }
    }

    /**
     * Only setVertices can replace this list, and it also rebuilds projectedVertices.
     */
    var vertices: ArrayList<LatLngAlt> = ArrayList()
        private set
    var projectedVertices: ArrayList<Vec3> = ArrayList()
    fun setVertices(vertices: ArrayList<LatLngAlt>) {
        // Only the reference is stored, so later changes to the caller's list show up in vertices
        // but not in projectedVertices until setVertices runs again.
        this.vertices = vertices
        val db = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue()
        val crs = db.projection.value
        // A fixed project CRS is used as is. A missing or automatic UTM one is replaced by the
        // zone found below, when there is a last location or at least one vertex. Otherwise
        // transform stays unassigned, and recalculate with a known location will throw on it.
        if (crs != null && crs !is UtmAutoCrs) {
            transform = crs
            // scaleFactor is refreshed whenever transform is assigned.
            scaleFactor = this.transform.scale
        } else {
            if (vertices.isNotEmpty() || LocationManager2.getLastLocation() != null) {
                // UTM zone of the last location, or of the first vertex
                val utmZone = LocationManager2.getLastLocation()?.latLng ?: vertices.first().toLatLng()
                // The zone number is floor((longitude + 180) / 6) + 1, e.g. longitude 85.3 gives
                // floor(265.3 / 6) + 1 = 45. Adding 32600 (north) or 32700 (south) turns it into
                // the WGS 84 / UTM EPSG code, so 85.3 E, 27.7 N gives 32645.
                var zone = (Math.floor((utmZone.longitude + 180.0) / 6.0) + 1).toInt()
                // Latitude 0 counts as north, so a point on the equator gets a 326xx code.
                if (utmZone.latitude < 0)
                    zone = 32700 + zone
                else
                    zone = 32600 + zone

                // A new projected CRS is built from the EPSG code, in meters.
                transform = EpsgProjectedCrs("UTM", zone, "m")
                scaleFactor = this.transform.scale
            }
        }

        // Rebuilt from scratch on every call, so the projected vertices always match the current
        // vertices and transform in the same order. Chainage is measured along that order.
        projectedVertices = ArrayList()
        for (v in vertices) {
            val transform = transform
            // project takes latitude then longitude. x and y come from the CRS, and z is the
            // vertex altitude.
            val prj = transform.project(v.lat, v.lng)
            projectedVertices.add(Vec3(prj.x, prj.y, v.alt))
        }
    }
}
