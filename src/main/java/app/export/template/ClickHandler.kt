/*
 * Handles clicks for several unrelated screens, choosing the action from the integer role given at
 * construction and casting the untyped context to the component that role expects. The export
 * branch saves a template and then either shares it through a send intent or shows a toast and
 * closes the dialog. The GeoPackage branch stores the enabled table names on the project's
 * external-layer record. It asks the map view model to reload the layer when the enabled set
 * differs from the fragment's selected names. The remaining branches close a sidebar through the
 * main activity or dismiss a bottom sheet.
 */
package app.export.template

import app.callbacks.requireValue
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import app.attributes.GeoPackageLayerFragment
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.data.model.ExternalLayer
import app.db.ProjectDatabase
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.SkyplotSidebarFragment
import app.gnss.sidebar.TiltSensorSidebarFragment
import app.map4.MapViewModel
import app.overlay.LayerTableStyles
import java.io.File
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import app.callbacks.SidebarFragment
import ui.drawing.DrawingFeatureSheet
import app.context.ProjectHelper
import np.com.softwel.swmaps.App

/**
 * Role and context must match, because a mismatched context makes the cast in its branch throw.
 * Any role without its own branch, ROUTE_FAB_ADD and ROUTE_FAB included, takes the else branch and
 * needs a SidebarFragment.
 */
class ClickHandler(private val context: Any, private val role: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (role) {
            ACT_SHARE -> {
                val c = this.context as ExportTemplateDialog
                if (c.shareMode) {
                    // A null from saveTemplate ends the click with nothing shared and the dialog
                    // left open.
                    val filename: String = c.saveTemplate() ?: return
                    // FileProvider builds the content URI from the authority made of the package
                    // name plus ".provider". The file is looked up in StorageDirs.templatesDir
                    // under the name saveTemplate returned.
                    val fileUri: Uri = FileProvider.getUriForFile(c.requireContext(), App.appContext.getPackageName() + ".provider",
                        File(StorageDirs.templatesDir, filename)
                    )

                    val sendIntent: Intent = Intent()
                    sendIntent.setAction(Intent.ACTION_SEND)
                    sendIntent.setType("*/*")
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                    // This branch leaves the dialog open after starting the send intent.
                    c.startActivity(sendIntent)
                } else {
                    c.saveTemplate() ?: return
                    Toast.makeText(
                        c.requireContext(),
                        R.string.template_exported,
                        Toast.LENGTH_SHORT
                    ).show()
                    c.dismiss()
                }
            }
            CLOSE_GNSS_STATUS_SIDEBAR -> {
                val listener = (this.context as GnssStatusSidebarFragment).listener
                // A null listener makes the click do nothing, and a non-null one must be
                // MainActivity or the cast throws. The skyplot, tilt and default branches follow
                // the same pattern.
                if (listener != null) {
                    (listener as MainActivity).closeSidebarFragment(true)
                }
            }
            CLOSE_SKYPLOT_SIDEBAR -> {
                val listener = (this.context as SkyplotSidebarFragment).listener
                if (listener != null) {
                    (listener as MainActivity).closeSidebarFragment(true)
                }
            }
            CLOSE_TILT_SIDEBAR -> {
                val listener = (this.context as TiltSensorSidebarFragment).listener
                if (listener != null) {
                    (listener as MainActivity).closeSidebarFragment(true)
                }
            }
            ACT_OK_DG_LAYER -> {              // Save the displayed layers to the database

                val listFragment = this.context as GeoPackageLayerFragment
                val projectData = LoadingDialogs.openProject
                val project = projectData.value
                    ?: projectData.requireValue() as ProjectDatabase
                val externalLayerInfo = listFragment.layer.layer
                val displayedLayers = listFragment.selectedLayerNames
                val onDbLayer: ExternalLayer =
                    ProjectHelper.findExternalLayer(project, externalLayerInfo.uuid) ?: return

                val displayedTables: MutableList<LayerTableStyles> = ArrayList()
                val tablesInGeoPackage = listFragment.layer.tables

                for (styles in tablesInGeoPackage) {
                    if (styles.enabled) {
                        displayedTables.add(styles)
                    }
                }

                val displayedTables_str: MutableList<String> = ArrayList()
                for (styles in displayedTables) {
                    displayedTables_str.add(styles.tableName)
                }
                onDbLayer.gpkgLayers = displayedTables_str.joinToString("||")
                val currentProjectData = LoadingDialogs.openProject
                // The record is saved whether or not anything changed; only the reload below
                // depends on the comparison.
                onDbLayer.save(
                    currentProjectData.value
                        ?: currentProjectData.requireValue() as ProjectDatabase
                )

                var changed = false

                // Check if any of the layers have been changed
                for (selectedTable in listFragment.layer.tables) {
                    // A table counts as changed when its enabled flag disagrees with its
                    // membership in selectedLayerNames, for example roads enabled but absent from
                    // that list.
                    if ((selectedTable.enabled && !displayedLayers.contains(selectedTable.tableName)) ||
                        (!selectedTable.enabled && displayedLayers.contains(selectedTable.tableName))
                    ) {
                        changed = true
                    }
                }
                if (changed) {
                    val vm: MapViewModel = listFragment.viewModel
                    vm.layerManager.reloadLayer(listFragment.layer.layer.uuid)
                }
                listFragment.dismiss()
            }
            CLOSE_DRAWING_BOTTOM_SHEET ->
                (this.context as DrawingFeatureSheet).dismiss()
            else -> {
                val listener = (this.context as SidebarFragment).listener
                if (listener != null) {
                    (listener as MainActivity).closeSidebarFragment(true)
                }
            }
        }
    }

    companion object {

        internal const val ACT_SHARE = 0
        internal const val CLOSE_GNSS_STATUS_SIDEBAR = 1
        internal const val CLOSE_SKYPLOT_SIDEBAR = 2
        internal const val CLOSE_TILT_SIDEBAR = 3
        internal const val ACT_OK_DG_LAYER = 4
        internal const val CLOSE_DRAWING_BOTTOM_SHEET = 5
        internal const val ROUTE_FAB_ADD = 6
        private const val ROUTE_FAB = 7
    }
}
