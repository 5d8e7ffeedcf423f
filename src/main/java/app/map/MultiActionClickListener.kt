/*
 * Routes clicks from many screens through one listener class: the action number picks a branch,
 * and that branch casts target and data to its own types and acts on them. Most branches toggle
 * the main activity's sidebar width and refresh the sidebar's maximize icon. The others validate a
 * track filter dialog, run a snackbar action, propose a unique name for a new drawn feature, open
 * a project path, open a feature's first point, or offer media actions for a form field. State
 * such as the owner's listener is read at click time, not when the listener is built.
 */
package app.map

import app.callbacks.requireValue
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.gnss.AppUtils
import app.geo.GeoUtils
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.io.getLongColumn
import app.io.getStringColumn
import app.ui.binding.FragmentExtFeatureInfoSidebarBinding
import app.ui.binding.GnssStatusSidebarBinding
import app.ui.binding.PhotoInfoSidebarBinding
import databinding.FragmentPointInfoSidebarBinding
import np.com.softwel.swmaps.databinding.FragmentSkyplotSidebarBinding
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.SkyplotSidebarFragment
import app.welvilix.LayersSidebarFragment
import app.callbacks.SidebarFragment
import app.photoinfo.PhotoInfoFragment
import app.ui.list.FeatureAdapter
import app.quadevan.AttributeActionListener
import app.quadevan.AttributeListFragment
import app.quadevan.FeatureListSidebarFragment
import app.quadevan.PointInfoFragment
import app.featureedit.ExtFeatureInfoFragment
import form.FormField
import ui.projects.adapters.ProjectListAdapter
import ui.drawing.DrawingFeatureSheet
import java.util.UUID
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * action selects the case, and target and data are cast to that case's types. A wrong pairing
 * throws ClassCastException on click. Any action not listed falls to the PointInfoFragment case.
 * The sidebar cases are set on the sidebar's maximize button, which is the clicked view.
 */
class MultiActionClickListener(private val action: Int, private val target: Any, private val data: Any) : View.OnClickListener {

    /**
     * Runs on the UI thread for each click, and branch 7 queries the project database on that
     * thread.
     */
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // TrackInfoFragment
                val owner = target as TrackInfoFragment
                // If the owner has no listener the width stays as it is, yet the icon is still
                // refreshed from the clicked button.
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(v as ImageButton)
            }
            1 -> {
                // TrackRecorderSidebarFragment
                val owner = target as TrackRecorderSidebarFragment
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(v as ImageButton)
            }
            2 -> {
                // TrackSettingDialogFragment
                val owner = target as TrackSettingDialogFragment
                val dialog = data as AlertDialog

                // Both views are looked up inside the dialog, and !! throws if either is missing
                // from its layout.
                val isEnabled = dialog.findViewById<SwitchMaterial>(R.id.swEnable)!!.isChecked
                // Text that is empty or not a number gives null, for example "abc". "2.5" gives
                // 2.5 and "-1" gives -1.0.
                val filterValue: Double? =
                    dialog.findViewById<TextInputEditText>(R.id.txtValue)!!.text.toString().toDoubleOrNull()

                // Checks apply only when the filter is enabled. A disabled filter passes any text,
                // and a null value is sent as 0.0.
                if (isEnabled) {
                    if (filterValue == null) {
                        Toast.makeText(owner.requireContext(), R.string.please_enter_a_value, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (filterValue < 0) {
                        Toast.makeText(owner.requireContext(), R.string.value_cannot_be_less_than_zero, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Without a listener the setting is not reported and the dialog stays open.
                owner.listener?.let {
                    it.onTrackSettingChanged(isEnabled, filterValue ?: 0.0)
                    dialog.dismiss()
                }
            }
            3 -> {
                // GnssStatusSidebarFragment
                val owner = target as GnssStatusSidebarFragment
                // The icon refreshed is the binding's maximize button, whichever view was clicked.
                val binding = data as GnssStatusSidebarBinding
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize)
            }
            4 -> {
                // SkyplotSidebarFragment
                val owner = target as SkyplotSidebarFragment
                val binding = data as FragmentSkyplotSidebarBinding
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize)
            }
            5 -> {
                // Snackbar Action
                val snackbar = target as Snackbar
                // This local action shadows the constructor's action number inside this branch.
                val action = data as View.OnClickListener
                // As the snackbar's own action button does: run the action, then dismiss.
                action.onClick(v)
                snackbar.dismiss()
            }
            6 -> {
                // LayersSidebarFragment
                val owner = target as LayersSidebarFragment
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(v as ImageButton)
            }
            7 -> {
                // DrawingFeatureSheet
                val owner = target as DrawingFeatureSheet
                val selectedLayer = data as FeatureLayer

                val title = owner.getString(R.string.new_feature)
                val hint = owner.getString(R.string.enter_feature_name)
                val positiveButtonText = owner.getString(R.string.add)
                val negativeButtonText = owner.getString(R.string.cancel)
                val liveData = LoadingDialogs.openProject
                // The open project comes from the live data's current value, or from requireValue
                // when that value is null. The cast throws if the result is not a ProjectDatabase.
                val projectDb = (liveData.value ?: liveData.requireValue()) as ProjectDatabase
                val group = selectedLayer.name

                val features = mutableListOf<Feature>()
                // Every feature in the project is read, not only the selected layer's, so the
                // proposed name is unique across all layers.
                val query = "SELECT rowid,* FROM features"
                projectDb.rawQuery(query)?.let {
                    if (it.moveToFirst()) {
                        do {
                            features.add(
                                Feature(
                                    getLongColumn(it, "rowid"),
                                    getStringColumn(it, "uuid"),
                                    getStringColumn(it, "layer_id"),
                                    getStringColumn(it, "name"),
                                    getStringColumn(it, "remarks")
                                )
                            )
                        } while (it.moveToNext())
                    }
                    // The cursor is closed once all rows are copied. If rawQuery returns null, no
                    // names are collected and suffix 1 is used.
                    it.close()
                }
                // Names are trimmed and lowercased so the match below ignores case and surrounding
                // spaces. Example: layer "Road" with features "road 1" and " Road 2 " yields "Road
                // 3".
                val featureNames = features.map { it.name.trim().lowercase() }

                // First "<layer name> <n>" that no feature uses yet
                var suffix = 1
                var featureName: String
                // Ends at the first free suffix, which is at most one past the number of features,
                // since each existing name blocks only one suffix.
                while (true) {
                    featureName = "$group $suffix"
                    if (!featureNames.contains(featureName.lowercase())) break
                    suffix++
                }

                val label = owner.getString(R.string.feature_name)
                val dialog = AppUtils.newDialog(
                    title,
                    hint,
                    label,
                    positiveButtonText,
                    negativeButtonText,
                    false,
                    featureName
                )
                // The entered name becomes a new feature of the layer, which the sheet hands on for
                // drawing; it is written with its first vertex.
                dialog.onTextConfirmed = { name ->
                    owner.onDrawFeature(selectedLayer.uuid,
                        Feature(-1L, UUID.randomUUID().toString(), selectedLayer.uuid, name.trim(), ""))
                    owner.dismiss()
                }
                dialog.show(owner.parentFragmentManager, dialog.tag)
            }
            8 -> {
                // PhotoInfoFragment
                val owner = target as PhotoInfoFragment
                val binding = data as PhotoInfoSidebarBinding
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize)
            }
            9 -> {
                // Any other sidebar
                val owner = target as SidebarFragment
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(v as ImageButton)
            }
            10 -> {
                // ExtFeatureInfoFragment
                val owner = target as ExtFeatureInfoFragment
                val binding = data as FragmentExtFeatureInfoSidebarBinding
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize as ImageButton)
            }
            11 -> {
                // ProjectListAdapter
                val owner = target as ProjectListAdapter
                val path = data as String
                // The path goes to the adapter's listener if one is set. Otherwise the click does
                // nothing.
                owner.listener?.invoke(path)
            }
            12 -> {
                // FeatureAdapter
                val owner = target as Feature
                // Here target is the Feature and data the adapter, and this local data shadows the
                // constructor field.
                val data = data as FeatureAdapter
                val liveData = LoadingDialogs.openProject
                val projectDb = (liveData.value ?: liveData.requireValue()) as ProjectDatabase
                // Only the feature's first point is used. A feature with no points opens nothing,
                // and the cast throws if the first element is not a TrackPoint.
                val pt = GeoUtils.loadPointsForFeature(projectDb, owner.uuid).firstOrNull() as TrackPoint?

                pt?.let {
                    val pointUuid = pt.uuid
                    val pointInfoFragment = PointInfoFragment()
                    val bundle = Bundle()
                    // The uuid goes into the arguments, which Android keeps when it recreates the
                    // fragment, and is also set directly on pointUuid.
                    bundle.putString("point_uuid", pointUuid)
                    pointInfoFragment.arguments = bundle
                    pointInfoFragment.pointUuid = pointUuid
                    // The adapter's rows are inflated by the activity, so the row is in its context.
                    (v.context as MainActivity).openSidebarFragment(pointInfoFragment)
                }
            }
            13 -> {
                // AttributeListFragment
                val owner = target as FormField
                val data = data as AttributeListFragment
                // With no stored value, media capture starts at once. With a value, the user picks
                // from a menu instead.
                if (owner.currentValue.isBlank()) {
                    data.captureMedia(owner)
                } else {
                    if (data.layerId == "") return

                    // Data type ordinals: 4 photo, 5 audio, 6 video
                    val options = when (owner.dataType.ordinal) {
                        4 -> {
                            arrayOf(
                                data.getString(R.string.view_photo),
                                data.getString(R.string.take_new_photo),
                                data.getString(R.string.delete_photo)
                            )
                        }
                        5 -> {
                            arrayOf(
                                data.getString(R.string.play),
                                data.getString(R.string.new_audio_recording),
                                data.getString(R.string.delete_recording)
                            )
                        }
                        6 -> {
                            arrayOf(
                                data.getString(R.string.play),
                                data.getString(R.string.new_video_recording),
                                data.getString(R.string.delete_recording)
                            )
                        }
                        else -> return
                    }

                    // Items keep the order view or play, record new, delete, and
                    // AttributeActionListener receives the position of the tapped item.
                    MaterialAlertDialogBuilder(data.requireContext())
                        .setItems(options, AttributeActionListener(data, owner))
                        .create()
                        .show()
                }

            }
            14 -> {
                // FeatureListSidebarFragment
                val owner = target as FeatureListSidebarFragment
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(v as ImageButton)
            }
            else -> {
                // PointInfoFragment
                val owner = target as PointInfoFragment
                // Reached by any action number not matched above, including negatives and numbers
                // above 14.
                val binding = data as FragmentPointInfoSidebarBinding
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize)
            }
        }
    }
}
