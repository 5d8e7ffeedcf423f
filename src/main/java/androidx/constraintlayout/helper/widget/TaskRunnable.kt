/*
 * Runs one deferred UI update on the object it was built with, choosing the branch by an integer
 * kind and casting the target to the type that branch needs. The branches cover the following:
 * syncing a track recording sidebar with TrackRecorder's shared state, stopping a Bluetooth scan,
 * resetting GNSS sidebars, clearing a paused flag, and refreshing a tile overlay. The fallback
 * branch updates a stakeout sheet in two independent steps, first the numeric labels and then the
 * map marker and lines. Those map objects live on the route renderer between runs, so the first
 * run creates them and later runs move them.
 */
package androidx.constraintlayout.helper.widget

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.io.thresholdColor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText
import app.feature.LayerTileProvider
import app.callbacks.UnitFormatter
import app.files.GeoidManager
import app.files.NoGeoidModel
import app.gnss.GnssFix
import app.gnss.LocationSource
import app.velnetra.StakeoutSheet
import map.RouteRenderer
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import app.gnss2.LayerManager
import app.callbacks.Prefs
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.TiltSensorSidebarFragment
import tracking.TrackRecorder
import app.map.TrackRecorderSidebarFragment
import app.util.DisplayScale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.max

/** Runs one of several deferred actions on [target], chosen by [kind]. */
class TaskRunnable(val target: Any, val kind: Int) : Runnable {
    /**
     * Kinds 3 to 6, 10 and 11 have their own branches (the library-internal kinds 0-2 and 7-9,
     * which nothing posts, are gone). Any other value falls through to the line stakeout update,
     * so a new kind needs its own branch first.
     */
    override fun run() {
        // Each branch casts target to its own type, so posting a kind with the wrong target type
        // throws ClassCastException when the task runs.
        when (kind) {
            3 -> {
                val target = target as TrackRecorderSidebarFragment
                if (TrackRecorder.recording) {
                    // A null binding or context makes the whole run return without changing
                    // anything, so posting after the view is gone does nothing.
                    val binding = target.binding ?: return
                    val btnForward = binding.btnForward
                    val seekBar = binding.seekBar as TextInputEditText
                    val btnPrev = binding.btnPrev
                    val colorPicker = binding.colorPicker as TextInputEditText
                    val context = target.context ?: return
                    (binding.group as Group).visibility = 0

                    // With no current track, the name and remarks become empty strings and the
                    // background colour becomes 0, which is fully transparent.
                    val track = TrackRecorder.currentTrack;
                    seekBar.setText(track?.name ?: "")
                    colorPicker.setText(track?.remarks ?: "")
                    btnForward.setBackgroundColor((track?.color ?: 0))
                    colorPicker.isEnabled = false
                    seekBar.isEnabled = false
                    btnForward.isEnabled = false
                    colorPicker.isEnabled = false
                    // While recording, the apply button shows a stop icon. The prev button shows
                    // play when paused and pause otherwise, so it reflects TrackRecorder.paused at
                    // the moment this runs.
                    binding.btnApply.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_stop_48))
                    if (TrackRecorder.paused)
                        btnPrev.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_play_arrow_48))
                    else
                        btnPrev.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_pause_circle_outline_48))
                    btnPrev.visibility = View.VISIBLE

                    // The stats are read straight from TrackRecorder on every run: the point
                    // count, the formatted total distance and the best accuracy.
                    target.binding?.apply {
                        (unitText as TextView).text = target.resources.getString(R.string.recording_placeholder, TrackRecorder.points.size)
                        (valueText as TextView).text = target.resources.getString(R.string.length_1, UnitFormatter.formatDistanceUnit(TrackRecorder.distance))
                        titleText.text = target.getString(R.string.accuracy_1, UnitFormatter.formatDistance(TrackRecorder.bestAccuracy))
                    }
                }
                else {
                    // When not recording, the group is made INVISIBLE rather than GONE, so it
                    // keeps its layout space, and the inputs are re-enabled for the next
                    // recording.
                    val binding = target.binding ?: return
                    val context = target.context ?: return
                    (binding.group as Group).visibility = View.INVISIBLE
                    (binding.colorPicker as TextInputEditText).isEnabled = true
                    (binding.seekBar as TextInputEditText).isEnabled = true
                    binding.btnForward.isEnabled = true
                    binding.btnApply.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_record_48))
                    binding.btnPrev.visibility = View.INVISIBLE
                }
            }
            // The scan is stopped before false is posted. postValue delivers asynchronously on the
            // main thread, so observers see false only after stopScan has returned.
            4 -> {
                val target = target as LayerManager
                (target.fourth as BluetoothCentralManager).stopScan();
                (target.third as MutableLiveData<Boolean>).postValue(false)
            }
            // Both sidebar kinds pass a new GnssFix built with only the InternalGnss source.
            5 -> (target as GnssStatusSidebarFragment).updateStatus(GnssFix(LocationSource.InternalGnss))
            6 -> (target as TiltSensorSidebarFragment).refreshEmptyValues(GnssFix(LocationSource.InternalGnss))
            10 -> (target as MainActivity).paused = false
            11 -> {
                (target as LayerTileProvider).let { provider ->
                    provider.overlay?.clearTileCache()
                    provider.map.getDrawingView()?.let { it.invalidate() }
                }
            }
            else -> {
                // This block fills the labels. Any missing binding, target point, position or
                // location exits only this block, and the map block below still runs.
                run {
                    val target = target as StakeoutSheet
                    val binding = target.binding ?: return@run
                    val point = target.targetPoint ?: return@run
                    val originPoint = target.currentPosition ?: return@run
                    val currentPosition = target.currentLocation ?: return@run
                    // The difference is target point minus currentPosition, while the accuracy and
                    // fix labels use currentLocation. atan2(dx, dy) measures clockwise from +y:
                    // dx=1, dy=1 gives 45°, and dx=-1, dy=0 gives -90°. The result lies in
                    // -180..180.
                    val difference = point - originPoint
                    val deltaX = difference.x
                    val deltaY = difference.y
                    val bearing = atan2(deltaX, deltaY) * 180.0 / PI
                    // dX, dY and the horizontal distance are multiplied by scaleFactor, but dZ is
                    // not. The colour checks further down use the unscaled values.
                    binding.lblDx.text = UnitFormatter.formatDistanceUnit(deltaX * target.scaleFactor)
                    binding.lblDy.text = UnitFormatter.formatDistanceUnit(deltaY * target.scaleFactor)
                    // When the target z is exactly 0, the dZ label is not written and keeps
                    // whatever text it had before.
                    if (point.z != 0.0)
                        binding.lblDz.text = UnitFormatter.formatAltitude(difference.z)
                    binding.lblDr.text = UnitFormatter.formatDistanceUnit(difference.length() * target.scaleFactor)
                    binding.lblDAng.text = UnitFormatter.formatBearing(bearing)
                    // The chainage row appears only for a line with at least two vertices. A
                    // negative start chainage preference is clamped to 0, so -5 plus chainage 23.4
                    // shows 23.4, and 100 plus 23.4 shows 123.4.
                    if (target.vertices.size > 1) {
                        binding.lineLayoutRow.visibility = View.VISIBLE
                        val startChainage = max(DisplayScale.getDouble(Prefs.prefs, "LAYOUT_START_CH", 0.0), 0.0)
                        binding.lblCh.text = UnitFormatter.formatDistanceSplit(target.chainage + startChainage)
                        binding.lblOffset.text = UnitFormatter.formatDistanceUnit(target.offset)
                    } else {
                        binding.lineLayoutRow.visibility = View.GONE
                    }
                    binding.lblAccH.text = UnitFormatter.formatDistance(currentPosition.horizontalAccuracy)
                    binding.lblAccV.text = UnitFormatter.formatDistance(currentPosition.verticalAccuracy)
                    binding.lblFix.text = currentPosition.fixType.name
                    binding.lblFix.setTextColor(currentPosition.fixType.color)
                    // The deltas are coloured against 0.02 and the accuracies against 0.03, each
                    // passed to thresholdColor.
                    binding.lblDx.setTextColor(deltaX.thresholdColor(0.02))
                    binding.lblDy.setTextColor(deltaY.thresholdColor(0.02))
                    binding.lblDr.setTextColor(difference.length().thresholdColor(0.02))
                    binding.lblAccH.setTextColor(currentPosition.horizontalAccuracy.thresholdColor(0.03))
                    binding.lblAccV.setTextColor(currentPosition.verticalAccuracy.thresholdColor(0.03))
                    // Altitude is shown as elevation when there is no geoid model or the geoid
                    // height is exactly 0. Otherwise geoidHeight is shown under the
                    // orthometric-height title.
                    if (GeoidManager.geoidModel is NoGeoidModel || currentPosition.geoidHeight == 0.0) {
                        binding.lblElevation.text = UnitFormatter.formatAltitude(currentPosition.altitude)
                        binding.lblElvTitle.text = target.getString(R.string.elevation)
                    } else {
                        binding.lblElevation.text = UnitFormatter.formatAltitude(currentPosition.geoidHeight)
                        binding.lblElvTitle.text = target.getString(R.string.ortho_ht)
                    }
                    binding.lblXY.text = target.getString(R.string.x_1_y_1, UnitFormatter.threeDecimalFormat.format(point.x), UnitFormatter.threeDecimalFormat.format(point.y))
                }
                run {
                    val target = target as StakeoutSheet
                    // This block updates the map. It exits early only when there is no target
                    // point or current location.
                    val point = target.targetPoint ?: return@run
                    val currentPosition = target.currentLocation ?: return@run
                    val from = currentPosition.latLng
                    val to = target.getTransform().unproject(point.toVec2())
                    // reference is present only when the sheet has a chainage point, and it
                    // decides whether the magenta line from the target to that point exists.
                    val reference = target.chainagePoint?.let { target.getTransform().unproject(it.toVec2()) }
                    val renderer = target.getViewModel().routeRenderer
                    val mapViewModel = renderer.map
                    val activeAction = mapViewModel.drawingMode
                    val marker = renderer.marker
                    // Fast path: when the objects already exist, they are moved instead of
                    // recreated. The magenta line is removed when reference is null, created when
                    // missing, and re-pointed otherwise.
                    if (renderer.highlighted && marker != null && renderer.polyline != null) {
                        marker.position = to
                        renderer.polyline?.points = listOf(from, to)
                        if (reference == null) {
                            renderer.selectedPolyline?.remove()
                            renderer.selectedPolyline = null
                        } else if (renderer.selectedPolyline == null) {
                            renderer.selectedPolyline = renderer.addPolyline(to, reference, Color.MAGENTA)
                        } else {
                            renderer.selectedPolyline!!.points = listOf(to, reference)
                        }
                        // A redraw of the drawing view is requested only while drawingMode holds
                        // true. A null or false value skips it.
                        if (activeAction.value == true) {
                            mapViewModel.getDrawingView()?.let { it.redrawPending = true }
                        }
                        // placeMarker runs on both paths, and return@run skips the rebuild below.
                        target.placeMarker()
                        return@run
                    }
                    // Rebuild path: all three map objects are removed and recreated. The cross
                    // icon is centred on the target, drawn flat on the map plane, and given zIndex
                    // 90002 so it draws above objects with a lower zIndex.
                    renderer.marker?.remove()
                    renderer.polyline?.remove()
                    renderer.selectedPolyline?.remove()
                    renderer.selectedPolyline = null
                    val markerOptions = MarkerOptions()
                        .position(to)
                        .icon(BitmapDescriptorFactory.fromBitmap(RouteRenderer.crossBitmap))
                        .anchor(0.5f, 0.5f)
                        .zIndex(90002f)
                    markerOptions.flat(true)
                    // When googleMap is null, marker stays null. The next run then fails the
                    // fast-path check and rebuilds again.
                    renderer.marker = mapViewModel.googleMap?.addMarker(markerOptions)
                    renderer.polyline = renderer.addPolyline(from, to, Color.CYAN)
                    if (reference != null)
                        renderer.selectedPolyline = renderer.addPolyline(to, reference, Color.MAGENTA)
                    // highlighted is set even when the marker could not be added, so the fast path
                    // still depends on marker and polyline being non-null.
                    renderer.highlighted = true
                    if (activeAction.value == true) {
                        mapViewModel.getDrawingView()?.let { it.redrawPending = true }
                    }
                    target.placeMarker()
                }
            }
        }
    }
}
