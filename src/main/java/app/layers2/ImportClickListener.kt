/*
 * Handles the clicks of an AddFileLayerSheet button. Mode 0 only closes the sheet, and any other
 * mode checks the form and registers the chosen file as an external layer. The sheet's binding
 * supplies the layer name, a folder spinner and a file list. The spinner position picks a
 * FolderEntry from dialog.folders, and the checked list item names a file inside that folder. The
 * name must not match any feature or external layer in the open project, and the file must exist.
 * The sheet listener's mode then picks the layer type, and the layer is saved with a z-index above
 * every existing one before it is passed to the listener owner.
 */
package app.layers2

import app.callbacks.requireValue
import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.data.model.LayerStyle
import app.db.LayerType
import app.db.PointShape
import app.db.ProjectDatabase
import app.geo.GeoUtils
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.swmaps.R
import java.io.File
import java.util.Random
import java.util.UUID

/**
 * dialog is the sheet that is read and closed; mode is fixed per instance, and 0 selects the
 * close-only path.
 */
class ImportClickListener(val dialog: AddFileLayerSheet, val mode:Int): View.OnClickListener {
    override fun onClick(v: View?) {

        // Mode 0 closes through the sheet's Dialog and skips every check below.
        if (mode == 0) {
            dialog.dialog?.dismiss()
        } else {
            // When the sheet has no binding, the click is ignored.
            val binding = dialog.binding ?: return
            val list = binding.thirdLayout as ListView
            val selected = list.checkedItemPosition
            // ListView reports -1 when no item is checked, so the user is asked to pick a file and
            // the sheet stays open.
            if (selected < 0) {
                Toast.makeText(dialog.requireContext(), R.string.select_file, Toast.LENGTH_SHORT).show()
            } else {
                val name = (binding.firstLayout as TextInputEditText).text.toString().trim()
                // The spinner position indexes dialog.folders directly, so the spinner must list
                // folders in the same order as that list.
                val idx = (binding.thirdField as Spinner).selectedItemPosition
                val folder = dialog.folders[idx]
                // The list item's toString gives the file name, which is resolved inside the
                // chosen folder.
                val baseName = list.getItemAtPosition(selected).toString()

                if (name.isNotBlank()) {
                    // The open project is read from LoadingDialogs.openProject; when its value is
                    // null, requireValue is called instead and its result is cast to
                    // ProjectDatabase.
                    var project = LoadingDialogs.openProject.value
                    if (project == null) {
                        project = LoadingDialogs.openProject.requireValue() as ProjectDatabase
                    }
                    // Names from both layer tables are gathered, so a new layer cannot reuse the
                    // name of either kind.
                    val excludeList = ArrayList<String>()
                    val featureLayers = ProjectHelper.getFeatureLayers(project)
                    val externalLayers = ProjectHelper.getExternalLayers(project)

                    val n1 = ArrayList(featureLayers.map { it.name })
                    excludeList.addAll(n1)
                    val n2 = ArrayList(externalLayers.map { it.name })
                    excludeList.addAll(n2)

                    // Layer names must be unique, ignoring case and surrounding whitespace
                    for (n in excludeList.iterator()) {
                        // The typed name is already trimmed, so only stored names change here; for
                        // example, " Roads " and "roads" both become ROADS, and the click stops
                        // with a toast while the sheet stays open.
                        if (n.trim().uppercase() == name.trim().uppercase()) {
                            Toast.makeText(dialog.requireContext(), dialog.getString(R.string.layer_having_name_exists, name), Toast.LENGTH_SHORT).show()
                            return
                        }
                    }

                    // The file is checked before any record is written, so a missing file adds
                    // nothing and leaves the sheet open.
                    val layerFile = File(folder.folder, baseName)
                    if (!layerFile.exists()) {
                        Toast.makeText(dialog.requireContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show()
                    } else {
                        val listener = dialog.listener
                        if (listener != null) {
                            // New layers are placed above every existing layer
                            when(listener.mode) {
                                // Listener modes map to layer types as 1 GeoJSON, 2 GeoPackage, 3
                                // KML and 4 Mbtiles; any other value gives Shapefile.
                                1 -> {
                                    // The z-index is one above the larger of the two table maxima;
                                    // with feature layers up to 4 and external layers up to 7, the
                                    // new layer gets 8.
                                    ExternalLayer(
                                        UUID.randomUUID().toString(),
                                        name,
                                        LayerType.GeoJSON,
                                        layerFile.absolutePath,
                                        maxOf(
                                            project.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                                            project.queryInt("SELECT MAX(z_index) FROM external_layers;")
                                        ) + 1,
                                        ""
                                    ).apply {
                                        // The layer is saved to the project before it is passed to
                                        // the owner.
                                        save(project)
                                    }.also {
                                        listener.owner.removeLayer(it) { }
                                    }
                                }

                                // Builds the layer exactly like mode 1, apart from the type and
                                // the callback.
                                2 -> {
                                    ExternalLayer(
                                        UUID.randomUUID().toString(),
                                        name,
                                        LayerType.GeoPackage,
                                        layerFile.absolutePath,
                                        maxOf(
                                            project.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                                            project.queryInt("SELECT MAX(z_index) FROM external_layers;")
                                        ) + 1,
                                        ""
                                    ).apply {
                                        save(project)
                                    }.also {
                                        val owner = listener.owner
                                        // Only GeoPackage layers pass a callback here, which lists
                                        // the layer again once it is loaded. The other types pass
                                        // an empty callback.
                                        owner.removeLayer(it) { owner.layerListAdapter?.loadLayers() }
                                    }
                                }

                                // Same construction, with LayerType.KML.
                                3 -> {
                                    ExternalLayer(
                                        UUID.randomUUID().toString(),
                                        name,
                                        LayerType.KML,
                                        layerFile.absolutePath,
                                        maxOf(
                                            project.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                                            project.queryInt("SELECT MAX(z_index) FROM external_layers;")
                                        ) + 1,
                                        ""
                                    ).apply {
                                        save(project)
                                    }.also {
                                        listener.owner.removeLayer(it) { }
                                    }
                                }

                                // Same construction, with LayerType.Mbtiles.
                                4 -> {
                                    ExternalLayer(
                                        UUID.randomUUID().toString(),
                                        name,
                                        LayerType.Mbtiles,
                                        layerFile.absolutePath,
                                        maxOf(
                                            project.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                                            project.queryInt("SELECT MAX(z_index) FROM external_layers;")
                                        ) + 1,
                                        ""
                                    ).apply {
                                        save(project)
                                    }.also {
                                        listener.owner.removeLayer(it) { }
                                    }
                                }

                                else -> {
                                    // This branch reads and saves through
                                    // GeoUtils.currentProject(), not through the project
                                    // resolved above.
                                    val currentProject = GeoUtils.currentProject()
                                    // Both z-index queries run against GeoUtils.currentProject(),
                                    // which is also where the layer and its style are saved.
                                    ExternalLayer(
                                        UUID.randomUUID().toString(),
                                        name,
                                        LayerType.Shapefile,
                                        layerFile.absolutePath,
                                        maxOf(
                                            currentProject.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                                            currentProject.queryInt("SELECT MAX(z_index) FROM external_layers;")
                                        ) + 1,
                                        ""
                                    ).apply {
                                        save(GeoUtils.currentProject())
                                    }.also {
                                        val r = Random()
                                        // Each channel is drawn from 0 to 255, which gives a
                                        // random opaque stroke color.
                                        val color = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256))
                                        // The shape is picked uniformly from PointShape.entries. An
                                        // empty list would make nextInt(0) throw.
                                        var shape = PointShape.entries[PointShape.random.nextInt(PointShape.entries.size)]
                                        // The fill reuses the stroke's RGB at alpha 80 of 255, so
                                        // a stroke of rgb(200, 100, 50) gives a fill of argb(80,
                                        // 200, 100, 50).
                                        val areaColor = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
                                        // nextInt(4) yields 0 to 3, so the width ranges from 2 to
                                        // 5.
                                        val width = 2 + Random().nextInt(4)
                                        // The style is keyed by the new layer's uuid and saved
                                        // before the owner is called.
                                        LayerStyle(
                                            it.uuid, "", "", "", shape,
                                            color, areaColor, width, "", null
                                        ).save(GeoUtils.currentProject())
                                        // The loading indicator with id 8 is shown only around the
                                        // owner call.
                                        LoadingDialogs.showLoading(8)
                                        listener.owner.removeLayer(it) { }
                                        LoadingDialogs.hideLoading(8)
                                    }
                                }
                            }
                            // Success is reported and the sheet is closed after whichever branch
                            // ran.
                            Toast.makeText(dialog.requireContext(), R.string.layer_added, Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            // Without a listener, nothing is saved and the sheet simply closes.
                            dialog.dismiss()
                        }
                    }
                } else {
                    // A blank name is rejected before the project is read, and the sheet stays
                    // open.
                    Toast.makeText(dialog.requireContext(), dialog.getString(R.string.enter_layer_name), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
