/*
 * Refreshes GNSS and map screens and handles a few one-off jobs, such as sharing an export,
 * through a single Runnable whose opcode decides what the target and argument are cast to. Callers
 * post instances to run later. Opcode 15 itself posts an opcode 21 instance to the drawing view,
 * so fitting the view to the map's visible region happens in a later run. Several branches also
 * read global state held by TrackRecorder, FeatureTracking, GnssManager, LoadingDialogs and Prefs
 * at run time, not at post time. So each run shows the values those objects hold when the runnable
 * executes.
 */
package androidx.constraintlayout.motion.widget

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.featureedit.ExtFeatureInfoFragment
import app.gnss.AppUtils
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.sidebar.GnssConnectionSidebarFragment
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.SkyplotSidebarFragment
import app.gnss.sidebar.TiltSensorSidebarFragment
import app.gnss2.ConnectionState
import app.gnss3.FixType
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.io.fromGoogleBounds
import app.quadevan.PointInfoFragment
import app.quadevan.RecordFeatureSidebarFragment
import databinding.RecordFeatureSidebarBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import crs.UtmAutoCrs
import geodesy.GeodesicUtils
import tracking.FeatureTracking
import tracking.TrackRecorder
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView
import np.com.softwel.swmaps.export.ExportWorker
import java.io.File

/** Runnable that performs one of several posted actions, selected by [opcode], on [target] with [argument]. */
class DispatchRunnable(val opcode: Int, val target: Any?, val argument: Any?) :
    java.lang.Runnable {

    /**
     * The opcode picks both the action and the expected types of target and argument. A value of
     * the wrong type throws ClassCastException when the runnable runs, not when it is posted. Any
     * opcode above 27 falls through to the RecordFeatureSidebarFragment branch. (The library-internal opcodes
     * 0-6, 11, 12, 16-20, 23 and 24, which nothing posts, are gone.)
     */
    override fun run() {
        // Each run is self-contained: the branches keep nothing between calls, and a `return`
        // inside any branch ends the whole run() call.
        when (opcode) {
            7 -> {
                val gnssFix = target as GnssFix;
                val fragment = argument as GnssConnectionSidebarFragment;
                // The formatter returns a pair whose first and second parts fill the string's
                // coordinate slots, after the fix label and before the altitude.
                val coordinatePair = UnitFormatter.formatLatLngPair(gnssFix.latitude, gnssFix.longitude, true);
                val altitude = UnitFormatter.formatAltitude(gnssFix.altitude);
                // If the fragment's binding or label is null, as when its view is gone, the text
                // is silently not set.
                fragment.binding?.lblLocation?.text = fragment.getString(R.string.extgnss_location_info, gnssFix.fixType.label, coordinatePair.first, coordinatePair.second, altitude);
            }

            // The argument may be null and is passed through unchanged, so updateStatus decides
            // what a missing fix shows.
            8 -> (target as GnssStatusSidebarFragment).updateStatus(argument as GnssFix?)
            9 -> {
                val frag = target as SkyplotSidebarFragment;
                val attributes = argument as StringBuilder;
                // The builder is read only now, so the label shows its contents at run time,
                // including any changes made after posting.
                frag.binding?.lblLocationInfo?.text = attributes.toString();
            }

            10 -> {
                val frag = target as TiltSensorSidebarFragment;
                val fix = argument as GnssFix?;
                // The fix is stored before the refresh so the fragment's state and the displayed
                // values agree, even when the fix is null.
                frag.lastLocation = fix;
                frag.refreshEmptyValues(fix);
            }

            13 -> {
                val fix = target as GnssFix;
                val activity = argument as MainActivity;
                // Total satellites come from the list size, and satellites in use from a separate
                // field. For example, 12 and 9 display as "12(9)".
                val svCount = fix.satellites.size;
                val svUsed = fix.satellitesInUse;
                val fixLabel = fix.fixType.label;
                // The accuracy button's text has a fixed priority: track recording first, then the
                // feature track, then the satellite count and correction age.
                if (TrackRecorder.recording) {
                    val distance = UnitFormatter.formatDistanceUnit(TrackRecorder.distance);
                    val speed = UnitFormatter.formatSpeed(fix.speed);
                    activity.contentBinding.btnGnssAccuracy.text = "TRK ${distance}\nSPD: ${speed}";
                    val acc = UnitFormatter.formatDistance(fix.horizontalAccuracy);
                    activity.contentBinding.btnGnssStatus.text = activity.getString(R.string.accuracy_label_h_nl, acc) + "\n" + fixLabel;
                } else if (FeatureTracking.featureTrackEnabled) {
                    val distance = UnitFormatter.formatDistanceUnit(FeatureTracking.featureTrackDistance);
                    val speed = UnitFormatter.formatSpeed(fix.speed);
                    activity.contentBinding.btnGnssAccuracy.text = "FTRK ${distance}\nSPD: ${speed}";
                    val acc = UnitFormatter.formatDistance(fix.horizontalAccuracy);
                    activity.contentBinding.btnGnssStatus.text = activity.getString(R.string.accuracy_label_h_nl, acc) + "\n" + fixLabel;
                } else {
                    // Without any tracking, the status button shows the counts and fix label, and
                    // the accuracy button shows accuracies, with the correction age when known.
                    activity.contentBinding.btnGnssStatus.text = "${svCount}(${svUsed})\n${fixLabel}";
                    // A negative diffAge drops the "Age:" line. Zero and above are shown, for
                    // example "Age: 3s".
                    if (fix.diffAge >= 0) {
                        activity.contentBinding.btnGnssAccuracy.text = "Age: ${fix.diffAge}s\n" + activity.getString(R.string.accuracy_label_nl, UnitFormatter.formatDistance(fix.horizontalAccuracy), UnitFormatter.formatDistance(fix.verticalAccuracy));
                    } else {
                        activity.contentBinding.btnGnssAccuracy.text = activity.getString(R.string.accuracy_label_nl, UnitFormatter.formatDistance(fix.horizontalAccuracy), UnitFormatter.formatDistance(fix.verticalAccuracy));
                    }
                }
                val fixType = fix.fixType;
                // An Invalid fix falls back to the theme icon color. Every other fix type supplies
                // its own color.
                val colorRes = if (fixType == FixType.Invalid) ContextCompat.getColor(activity, R.color.icon_color) else fixType.color;
                androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(activity.contentBinding.btnGnssStatus, android.content.res.ColorStateList.valueOf(colorRes));
                val secondaryState = GnssManager.secondaryConnectionState;
                // The NTRIP button is tinted only while the secondary connection is Connected.
                // Otherwise its tint is left as it was.
                if (secondaryState.value === ConnectionState.Connected) {
                    // The age is stale when it is over 10 or negative. So 11 and -1 tint orange,
                    // while 10 and 0 keep the connection's normal tint.
                    if (fix.diffAge > 10 || fix.diffAge < 0) {
                        activity.contentBinding.btnNtripConnection.imageTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.orange_700));
                    } else {
                        // The value was compared to Connected just above, which is why it is
                        // dereferenced with !!.
                        activity.contentBinding.btnNtripConnection.imageTintList = secondaryState.value!!.tintFor(activity);
                    }
                }
                // The tilt button needs all three: a primary connection, slantAvailable exactly
                // true (null counts as false), and an error estimate on the fix.
                val connecting = GnssManager.isPrimaryConnected() && (GnssManager.slantAvailable.value == true) && fix.errorEstimate != null;
                // OFF is the fallback when there is no estimate. The tilt status is only read
                // inside the connecting branch.
                val tiltStatus = fix.errorEstimate?.tiltState ?: app.tilt.TiltStatus2.OFF;
                if (connecting) {
                    // connecting already required errorEstimate to be non-null, so !! cannot fail
                    // here.
                    val errorEstimate = fix.errorEstimate!!;
                    activity.contentBinding.btnGnssTilt.visibility = android.view.View.VISIBLE;
                    androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(activity.contentBinding.btnGnssTilt, android.content.res.ColorStateList.valueOf(tiltStatus.textColor(activity)));
                    activity.contentBinding.btnGnssTilt.text = errorEstimate.getStatusText(activity);
                } else {
                    activity.contentBinding.btnGnssTilt.visibility = android.view.View.GONE;
                }
            }

            14 -> {
                val activity = target as MainActivity;
                val map = argument as GoogleMap;
                // The view model gets both the map and its container, so setup can use the
                // container view as well as the map.
                activity.mapViewModel.setupMap(map, activity.contentBinding.mapFragment);
            }

            15 -> {
                val activity = target as MainActivity;
                val drawingMode = argument as Boolean;
                // lblSubtitle is cast to NavigationView each time it is used. The drawing and map
                // items are checked as opposites, so exactly one is checked.
                val drawModeMenuItem = (activity.rootBinding.lblSubtitle as NavigationView).menu.findItem(R.id.nav_drawing_mode);
                drawModeMenuItem.setChecked(drawingMode);
                (activity.rootBinding.lblSubtitle as NavigationView).menu.findItem(R.id.nav_map_mode).setChecked(!drawingMode);
                if (drawingMode) {
                    activity.contentBinding.mapFragment.visibility = android.view.View.INVISIBLE;
                    activity.contentBinding.drawingView.visibility = android.view.View.VISIBLE;
                    val viewModel = activity.mapViewModel;
                    // Each `?: return` ends the run with the visibility already switched but no
                    // fitting done. This happens if there is no map, region, bounds or drawing
                    // view.
                    val map = viewModel.googleMap ?: return;
                    val region = map.projection?.visibleRegion ?: return;
                    val bounds2 = region.latLngBounds ?: return;
                    val dv = viewModel.getDrawingView() ?: return;
                    val geoBounds = fromGoogleBounds(bounds2);
                    // Fitting is posted to the drawing view instead of being done inline, so
                    // opcode 21 reads the view's width and height in a later run.
                    dv.post(DispatchRunnable(21, dv, geoBounds));
                } else {
                    activity.contentBinding.mapFragment.visibility = android.view.View.VISIBLE;
                    activity.contentBinding.drawingView.visibility = android.view.View.INVISIBLE;
                    val viewModel = activity.mapViewModel;
                    val map = viewModel.googleMap ?: return;
                    val dv = viewModel.getDrawingView() ?: return;
                    // If the reference no longer yields a MainActivity, the camera is left where
                    // it was.
                    val mainActivity = viewModel.activityRef.get() as MainActivity? ?: return;
                    val contentBinding = mainActivity.contentBinding ?: return;
                    val container = contentBinding.mapFragment;
                    // The drawing view's extents become the camera target. If they cannot be
                    // converted, the run ends.
                    val bounds = dv.extents.toLatLngBounds() ?: return;
                    try {
                        val width = container.measuredWidth;
                        val height = container.measuredHeight;
                        // newLatLngBounds with an explicit size needs a positive width and height.
                        // An unmeasured container with size 0 skips the move, and any exception
                        // from the camera move is printed and swallowed.
                        if (width >= 1 && height >= 1) {
                            val mapPadding = 0;
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, mapPadding));
                        }
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
            }

            21 -> {
                val dv = target as DrawingView;
                val bounds = argument as GeoBounds;
                // The smaller of the horizontal and vertical ratios is used so the whole bounds
                // fit in both directions. For example, a 1000×500 view with 2000×500 bounds gives
                // min(0.5, 1.0) = 0.5.
                val scl = Math.min(dv.width / bounds.width().toDouble(), dv.height / (bounds.maxY - bounds.minY));
                // The y axis is flipped with scale(1, -1) and combined with a translation built
                // from half the view size and the bounds center. The halves use integer division,
                // so a width of 1001 gives 500.
                dv.transform = AppUtils.scaleMatrix(1.0, -1.0).concat(AppUtils.translateMatrix((dv.width / 2) - bounds.center().x, (-dv.height / 2) - bounds.center().y));
                // Scaling is done around the bounds center, so the fit changes zoom without moving
                // the chosen center.
                dv.transform = dv.transform.concat(AppUtils.scaleAround(bounds.center().x, bounds.center().y, scl));
                // Only this branch calls redraw(). Opcode 22 sets the transform without redrawing.
                dv.redraw();
            }

            22 -> {
                val dv = target as DrawingView;
                val latLng = argument as LatLng;
                // The scale comes from width alone, so the extents' width fills the view and their
                // height is not checked.
                val sc = dv.width / dv.extents.width().toDouble();
                // The point is projected to Mercator so it uses the same coordinates as the
                // drawing view's transform and becomes its center.
                val pt = GeoUtils.latLngToMercator(latLng);
                // This uses the same flip-and-translate as opcode 21, but centered on the given
                // point instead of the bounds center.
                dv.transform = AppUtils.scaleMatrix(1.0, -1.0).concat(AppUtils.translateMatrix((dv.width / 2) - pt.x, (-dv.height / 2) - pt.y));
                dv.transform = dv.transform.concat(AppUtils.scaleAround(pt.x, pt.y, sc));
            }

            25 -> {
                val worker = target as ExportWorker;
                val file = argument as File;
                val sendIntent = Intent();
                sendIntent.action = Intent.ACTION_SEND;
                // The authority built below must match a FileProvider declared by the app.
                // Otherwise getUriForFile throws an IllegalArgumentException.
                sendIntent.type = "application/zip";
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(worker.getApplicationContext(), worker.getApplicationContext().packageName + ".provider", file));
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                worker.getApplicationContext().startActivity(sendIntent);
            }

            26 -> {
                val frag = target as ExtFeatureInfoFragment;
                val optionsText = argument as StringBuilder;
                // The fragment keeps its binding private, so the label is looked up in its view.
                frag.view?.findViewById<TextView>(R.id.lblRelPosition)?.apply {
                    // The label stays hidden until text arrives. If the fragment has no view,
                    // nothing happens.
                    text = optionsText.toString();
                    visibility = android.view.View.VISIBLE
                };
            }

            27 -> {
                val frag = target as PointInfoFragment;
                val fix = argument as GnssFix?;
                // Without a binding the update is skipped. Because let is inline, the return below
                // ends run() itself.
                frag.binding?.let { binding ->
                    val unitText = binding.lblRelPosition;
                    val point = frag.point;
                    // No fix, no point, or an Invalid fix all show "n/a" instead of a position.
                    if (fix == null || point == null || fix.fixType == FixType.Invalid) {
                        unitText.text = frag.getString(R.string.n_a);
                        return
                    }
                    val sb = StringBuilder();
                    val distnc = GeodesicUtils.distance(point.toLatLng(), fix.latLng);
                    // Points beyond 20 000 in GeodesicUtils distance units get only a geodesic
                    // distance line. Nearer points get planar offsets in UTM.
                    if (distnc > 20_000) {
                        sb.append(frag.getString(R.string.from_current_location));
                        sb.append('\n');
                        sb.append(frag.getString(R.string.distance_1, UnitFormatter.formatDistanceUnit(distnc)));
                    } else {
                        // Both positions are projected in the point's UTM zone, so dx and dy are
                        // easting and northing differences in one grid.
                        val zone = AppUtils.zoneFromLongitude(point.lon);
                        val crs = AppUtils.utmForZone(zone);
                        val fixPos = crs.projectLatLng(fix.latLng);
                        val pointPos = crs.projectLatLng(point.toLatLng());
                        val dx = pointPos.x - fixPos.x;
                        val dy = pointPos.y - fixPos.y;
                        val distance = Math.sqrt(dx * dx + dy * dy);
                        // atan2(dx, dy) measures clockwise from grid north. dx=10, dy=0 gives 90,
                        // and dx=-10, dy=0 gives -90, which becomes 270 on the next line.
                        var bearing = Math.atan2(dx, dy) * 180.0 / Math.PI;
                        if (bearing < 0) bearing += 360;
                        if (bearing > 360) bearing -= 360;
                        sb.append(frag.getString(R.string.distance_stakeout_1, UnitFormatter.formatDistanceUnit(distance), UnitFormatter.formatBearing(bearing)));
                        sb.append('\n');
                        sb.append(frag.getString(R.string.dx_1, UnitFormatter.formatDistanceUnit(dx)) + " ");
                        sb.append(frag.getString(R.string.dy_1, UnitFormatter.formatDistanceUnit(dy)) + " ");
                        // dz is the point's elevation minus the fix altitude. A point whose
                        // elevation is exactly 0.0 gets no dz line.
                        val dz = point.elv - fix.altitude;
                        if (point.elv != 0.0) {
                            sb.append(frag.getString(R.string.dz_1, UnitFormatter.formatDistanceUnit(dz)));
                            sb.append('\n');
                        }
                    }
                    // trim drops the trailing space or newline left by the last appended part.
                    unitText.text = sb.toString().trim();
                }
            }

            else -> {
                // This branch is used for any opcode not matched above.
                val frag = target as RecordFeatureSidebarFragment;
                val pb = argument as RecordFeatureSidebarBinding;
                // A fragment with no context skips the whole update, including the averaging
                // checkbox.
                frag.context?.let { ctx ->
                    val loc = frag.lastLocation;
                    // A null location and an Invalid one both blank the values. Only the fix label
                    // differs: "no data" for null, the Invalid label otherwise.
                    val hasFix = loc != null && loc.fixType != FixType.Invalid;
                    if (!hasFix) {
                        pb.lblLatitude.setText(R.string.txt_no_data);
                        pb.lblLongitude.setText(R.string.txt_no_data);
                        pb.lblElevation.setText(R.string.txt_no_data);
                        if (loc == null) {
                            pb.lblFix.setText(R.string.txt_no_data);
                        } else {
                            pb.lblFix.text = FixType.Invalid.label;
                        }
                        pb.lblAccuracy.setText(R.string.txt_no_data);
                    } else {
                        // Coordinates use the open project's projection if one is set, otherwise a
                        // new UtmAutoCrs.
                        val coordPair = UnitFormatter.formatCoordinatePair(
                            loc.latitude,
                            loc.longitude,
                            LoadingDialogs.openProject.value?.projection?.value ?: UtmAutoCrs()
                        );
                        val accHoriz = UnitFormatter.formatDistance(loc.horizontalAccuracy);
                        val accVert = UnitFormatter.formatDistance(loc.verticalAccuracy);
                        pb.lblLatitude.text = coordPair.first;
                        pb.lblLongitude.text = coordPair.second;
                        // The preference chooses the fix's geoidHeight field or its altitude field
                        // for the elevation label.
                        if (Prefs.isLabelOrthoHeight()) {
                            pb.lblElevation.text = UnitFormatter.formatAltitude(loc.geoidHeight);
                        } else {
                            pb.lblElevation.text = UnitFormatter.formatAltitude(loc.altitude);
                        }
                        pb.lblFix.text = loc.fixType.label;
                        pb.lblAccuracy.setText(ctx.getString(R.string.accuracy_2, accHoriz, accVert));
                    }
                    // The averager's status appears only while averaging is checked. Otherwise the
                    // plain label is restored.
                    if (pb.chkAveraging.isChecked) {
                        pb.chkAveraging.text = ctx.getString(R.string.averaging_num, frag.averager.status);
                    } else {
                        pb.chkAveraging.setText(ctx.getString(R.string.averaging));
                    }
                }
            }
        }
    }
}
