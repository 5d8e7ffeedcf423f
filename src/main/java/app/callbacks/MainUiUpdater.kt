/*
 * Updates the widgets of the main activity when an observed value changes. Each instance is built
 * with a fixed kind, and each call casts the new value to the type that kind expects and rewrites
 * the matching views. Several branches restyle every related control first and then highlight only
 * the active one, so a later value fully replaces the look left by an earlier one. Nothing is
 * stored between calls; each branch reads what it needs from the activity's bindings and map view
 * model.
 */
package app.callbacks

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.constraintlayout.motion.widget.DispatchRunnable
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import ble.serial.BleSerialConnection
import app.sync.BluetoothDeviceLink
import app.gnss2.ConnectionState
import app.db.ProjectDatabase
import app.dialogs.ProgressDialogFragment
import app.map.editor.EditMode
import app.gnss.GnssManager
import app.map4.MapType
import app.measure.MeasureMode
import app.data.model.Feature
import app.data.model.FeatureLayer
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import app.ble.RoverConnection
import app.tasks.UsbSerialConnection

/**
 * Observer callback for the state shown by [MainActivity]; [kind] selects which value is observed.
 */
class MainUiUpdater(
    val activity: MainActivity,
    val kind: Int
) : Function1<Any?, Unit> {

    /**
     * The unchecked casts below mean a value whose type does not match this instance's kind throws
     * a ClassCastException, so each instance must only be attached to the value of its own kind.
     */
    override fun invoke(newValue: Any?) {
        when (kind) {
            0 -> {
                // The drawing-mode value switches between the map and the drawing view; the
                // switch is posted to the UI thread.
                val drawingMode = newValue as Boolean
                activity.runOnUiThread(DispatchRunnable(15, activity, drawingMode))
            }

            1 -> {
                val enabled = newValue as Boolean
                // Only a true value touches the menu item: it is then both enabled and shown,
                // while a false value leaves it as it already is.
                if (enabled) {
                    (activity.rootBinding.lblSubtitle as NavigationView).menu.findItem(R.id.nav_gps_tilt_correction).apply {
                        isEnabled = enabled
                        isVisible = enabled
                    }
                }
            }

            2 -> {
                val progress = newValue as Int
                // A positive progress shows the blocking dialog, and zero or a negative value
                // hides it.
                if (progress > 0) {
                    try {
                        // The null check makes repeated positive values reuse the dialog already
                        // shown instead of stacking a new one on each update.
                        if (activity.loadingDialog == null) {
                            Log.e("DLG", "Creating progress dialog")
                            val title = activity.getString(R.string.loading)
                            val msg = activity.getString(R.string.please_wait)
                            val bundle = Bundle().apply {
                                putString("title", title)
                                putString("message", msg)
                            }
                            val dlg = ProgressDialogFragment().apply { arguments = bundle }
                            activity.loadingDialog = dlg
                            // Non-cancelable, so the user cannot close the dialog by hand; only a
                            // non-positive value removes it.
                            dlg.isCancelable = false
                            activity.loadingDialog?.show(
                                activity.supportFragmentManager,
                                activity.loadingDialog?.tag
                            )
                            Log.e("DLG", "Show progress dialog")
                        }
                    } catch (e: Exception) {
                        // A failure to show is only logged. loadingDialog may then hold a dialog
                        // that never appeared, and the next non-positive value clears it.
                        e.printStackTrace()
                    }
                } else {
                    try {
                        // Errors from dismissing are ignored, and the field is cleared in any
                        // case, so the next positive value always builds a fresh dialog.
                        activity.loadingDialog?.dismiss()
                        Log.e("DLG", "Hide progress dialog")
                    } catch (_: Exception) {
                    }
                    activity.loadingDialog = null
                }
            }

            3 -> {
                // With no project loaded, the toolbar subtitle falls back to the no-project text.
                val project = newValue as ProjectDatabase?
                (activity.rootBinding.lblTitle as MaterialToolbar).subtitle = project?.projectName ?: activity.getString(R.string.no_project_loaded)
            }

            4 -> {
                val mapType = newValue as MapType
                // INVISIBLE rather than GONE keeps the attribution's layout space when another map
                // type is chosen.
                activity.contentBinding.osmAttribution.visibility = if (mapType == MapType.OSM) View.VISIBLE else View.INVISIBLE
                // The scale bar is only redrawn once the Google map exists; the last argument is
                // true just for the satellite and hybrid types.
                activity.mapViewModel.googleMap?.let { map ->
                    activity.contentBinding.mapScaleView.update(
                        map.cameraPosition.zoom,
                        map.cameraPosition.target.latitude,
                        mapType == MapType.GOOGLE_SATELLITE || mapType == MapType.GOOGLE_HYBRID
                    )
                }
            }

            5 -> {
                val rotation = newValue as Float
                // While auto-rotate is on, the reset button stays hidden whatever the bearing.
                if (activity.mapViewModel.autoRotate.value == true) {
                    activity.contentBinding.btnResetRotation.visibility = View.INVISIBLE
                } else {
                    // A bearing of exactly 0 hides the button, since there is nothing to reset.
                    activity.contentBinding.btnResetRotation.visibility = if (rotation != 0f) View.VISIBLE else View.INVISIBLE
                    // The icon turns by 360 minus the bearing: a bearing of 30 gives 330, the same
                    // as turning it back by 30 degrees, so it points against the map's rotation.
                    activity.contentBinding.btnResetRotation.rotation = (rotation - 360).unaryMinus()
                }
            }

            6 -> {
                val autoRotate = newValue as Boolean
                // The blue background with a white icon marks auto-rotate as on, and the plain
                // style marks it as off.
                if (autoRotate) {
                    activity.contentBinding.btnLocationAutoRotate.setBackgroundResource(R.drawable.roundcorner_blue)
                    activity.contentBinding.btnLocationAutoRotate.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.white))
                } else {
                    activity.contentBinding.btnLocationAutoRotate.setBackgroundResource(R.drawable.roundcorner)
                    activity.contentBinding.btnLocationAutoRotate.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.icon_color))
                }
            }

            7 -> {
                val followMode = newValue as Boolean
                val map = activity.mapViewModel.googleMap
                // Follow mode turns off panning, panning during rotate or zoom, and rotation, but
                // leaves zoom gestures available.
                map?.uiSettings?.isScrollGesturesEnabled = !followMode
                map?.uiSettings?.isScrollGesturesEnabledDuringRotateOrZoom = !followMode
                map?.uiSettings?.isRotateGesturesEnabled = !followMode
                if (followMode) {
                    // The auto-rotate toggle is only reachable in follow mode; outside it the
                    // button is GONE and takes no space.
                    activity.contentBinding.btnLocationAutoRotate.visibility = View.VISIBLE
                    activity.contentBinding.btnMyLocation.setBackgroundResource(R.drawable.roundcorner_blue)
                    activity.contentBinding.btnMyLocation.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.white))
                } else {
                    activity.contentBinding.btnLocationAutoRotate.visibility = View.GONE
                    activity.contentBinding.btnMyLocation.setBackgroundResource(R.drawable.roundcorner)
                    activity.contentBinding.btnMyLocation.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.icon_color))
                }
            }

            8 -> {
                val selectedLayer = newValue as FeatureLayer?
                activity.contentBinding.drawMenuLayer.labelText = selectedLayer?.name ?: activity.getString(R.string.no_layer_selected)
                activity.updateMapButtons()
            }

            9 -> {
                val selectedFeature = newValue as Feature?
                activity.contentBinding.drawMenuItem.labelText = selectedFeature?.name ?: activity.getString(R.string.no_feature_selected)
                activity.updateMapButtons()
            }

            10 -> {
                val mode = newValue as EditMode?
                activity.contentBinding.drawMenuAdd.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                activity.contentBinding.drawMenuDelete.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                activity.contentBinding.drawMenuMove.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                activity.contentBinding.drawMenuAdd.labelText = activity.getString(R.string.add_point)
                activity.contentBinding.drawMenuCancelMove.visibility = View.GONE
                when (mode) {
                    EditMode.ADD_POINT -> {
                        activity.contentBinding.drawMenuAdd.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active)
                        activity.contentBinding.drawMenuAdd.labelText = activity.getString(R.string.add_point)
                    }

                    EditMode.INSERT_POINT -> {
                        // Insert mode reuses the add button, with its own colour and label.
                        activity.contentBinding.drawMenuAdd.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active_2)
                        activity.contentBinding.drawMenuAdd.labelText = activity.getString(R.string.insert_point)
                    }

                    EditMode.DELETE_POINT -> {
                        activity.contentBinding.drawMenuDelete.colorNormal = Color.RED
                    }

                    EditMode.MOVE_POINT -> {
                        activity.contentBinding.drawMenuMove.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active)
                        // The cancel-move action appears only when a point is picked for moving.
                        // It is checked here, when the mode is (re)set after the pick.
                        activity.contentBinding.drawMenuCancelMove.visibility = if (activity.mapViewModel.pointEditor.vertexMover.selectedPoint != null) View.VISIBLE else View.GONE
                    }

                    else -> {
                    }
                }
            }

            11 -> {
                // A null value fails this cast; the text is shown as given, and its visibility is
                // set by the measure-mode branch.
                activity.contentBinding.lblMeasurement.text = newValue as String
            }

            12 -> {
                val active = newValue as Boolean
                // The snap button is lit while snapping is on and plain otherwise.
                activity.contentBinding.drawMenuSnap.colorNormal = if (active) {
                    ContextCompat.getColor(activity, R.color.floating_menu_active)
                } else {
                    ContextCompat.getColor(activity, R.color.floating_menu)
                }
            }

            13 -> {
                val mode = newValue as MeasureMode
                // Both measure buttons are reset first, so only the chosen mode ends up green.
                activity.contentBinding.btnMeasureLength.setBackgroundResource(R.drawable.roundcorner)
                activity.contentBinding.btnMeasureArea.setBackgroundResource(R.drawable.roundcorner)
                activity.contentBinding.btnMeasureArea.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.icon_color))
                activity.contentBinding.btnMeasureLength.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.icon_color))
                if (mode == MeasureMode.LENGTH) {
                    activity.contentBinding.btnMeasureLength.setBackgroundResource(R.drawable.roundcorner_green)
                    activity.contentBinding.btnMeasureLength.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.white))
                    activity.contentBinding.lblMeasurement.visibility = View.VISIBLE
                    activity.contentBinding.measurePanel.visibility = View.VISIBLE
                } else if (mode == MeasureMode.AREA) {
                    activity.contentBinding.btnMeasureArea.setBackgroundResource(R.drawable.roundcorner_green)
                    activity.contentBinding.btnMeasureArea.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.white))
                    activity.contentBinding.lblMeasurement.visibility = View.VISIBLE
                    activity.contentBinding.measurePanel.visibility = View.VISIBLE
                } else {
                    activity.contentBinding.lblMeasurement.visibility = View.GONE
                    activity.contentBinding.measurePanel.visibility = View.GONE
                }
            }

            14 -> {
                val gnssState = newValue as ConnectionState
                // The tint follows the connection state for every state, including the
                // not-connected one.
                activity.contentBinding.btnGnssConnection.imageTintList = gnssState.tintFor(activity)
                if (gnssState == ConnectionState.NotConnected) {
                    activity.contentBinding.btnGnssConnection.setImageResource(R.drawable.baseline_gnss)
                } else {
                    // While connected, the icon reflects the kind of the current GNSS connection:
                    // a Bluetooth icon for the rover, BLE serial and Bluetooth link types, and a
                    // USB icon for USB serial. Any other type keeps whatever icon is already
                    // shown.
                    when (GnssManager.connection) {
                        is RoverConnection, is BleSerialConnection, is BluetoothDeviceLink ->
                            activity.contentBinding.btnGnssConnection.setImageResource(R.drawable.baseline_bluetooth_24)

                        is UsbSerialConnection ->
                            activity.contentBinding.btnGnssConnection.setImageResource(R.drawable.baseline_usb_24)

                        else -> {
                        }
                    }
                }
            }

            15 -> {
                val visible = newValue as Boolean
                // GONE removes the status panel from the layout instead of leaving a gap.
                activity.contentBinding.statusPanel.visibility = if (visible) View.VISIBLE else View.GONE
            }

            else -> {
                // Every kind not matched above, negative numbers included, is treated as the NTRIP
                // connection state; only the tint changes here and the icon stays as it is.
                val gnssState = newValue as ConnectionState
                activity.contentBinding.btnNtripConnection.imageTintList = gnssState.tintFor(activity)
            }
        }
    }
}
