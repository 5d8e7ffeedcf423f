/*
 * Presents a non-cancelable bottom sheet for picking a map file to add as a layer of the type
 * named in its arguments. onCreateView inflates the layout, fails fast on any missing view and
 * packs the widgets into a TextInputFormBinding. onViewCreated reads the arguments, builds the
 * candidate folders and wires the listeners, and showFiles fills the file list for one folder. The
 * spinner, file list and title are reached through that binding. It is nulled in onDestroyView, so
 * the methods that use it return early once the view is gone.
 */
package app.layers2

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.csvimport.FileExtensionFilter
import app.db.LayerType
import app.gnss.AppUtils
import app.gnss.sidebar.ItemSelectionListener
import app.gnss.sidebar.ListItemClickListener
import app.welvilix.LayerEventHandler
import app.ui.binding.TextInputFormBinding

class AddFileLayerSheet : NonCancelableBottomSheet() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
     */
    var binding : TextInputFormBinding? = null
    var listener : LayerEventHandler? = null
    private var layerType = LayerType.Mbtiles
    /**
     * Extension filters from the optional "filters" argument; an empty list makes showFiles list
     * every entry of the folder.
     */
    private var filters = ArrayList<String>()

    /**
     * Spinner entries in display order: device storage first, then one per removable volume, so
     * spinner position i is folders[i].
     */
    val folders = ArrayList<FolderEntry>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_add_file_layer, container, false)
        // Local helper typed Nothing, so the elvis operator can use it to abort with the resource
        // name of the missing ID.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnAdd = ViewBindings.findChildViewById<Button>(view, R.id.btnAdd) ?: missingView(R.id.btnAdd)
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose) ?: missingView(R.id.btnClose)
        val root = view as ConstraintLayout
        val lblNoFile = ViewBindings.findChildViewById<TextView>(view, R.id.lblNoFile) ?: missingView(R.id.lblNoFile)
        val lstFiles = ViewBindings.findChildViewById<ListView>(view, R.id.lstFiles) ?: missingView(R.id.lstFiles)
        val spnFolders = ViewBindings.findChildViewById<Spinner>(view, R.id.spnFolders) ?: missingView(R.id.spnFolders)
        // Looked up only so that a layout lacking these views fails here; their references are not
        // kept.
        ViewBindings.findChildViewById<TextInputLayout>(view, R.id.textInputLayout2) ?: missingView(R.id.textInputLayout2)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView9) ?: missingView(R.id.textView9)
        val txtName = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtName) ?: missingView(R.id.txtName)
        val txtTitle = ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) ?: missingView(R.id.txtTitle)

        // Later code reaches these widgets through the binding's generic fields and casts them to
        // concrete types, so reordering these arguments makes those casts throw
        // ClassCastException.
        binding = TextInputFormBinding(root, btnAdd, btnClose, lblNoFile, lstFiles, spnFolders, txtName, txtTitle)
        return root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return
        val spnFolders = binding.thirdField as Spinner
        val lstFiles = binding.thirdLayout as ListView

        // "layer_type" is required and must resolve to a LayerType, otherwise the sheet throws
        // while its view is being set up; "filters" may be absent and then becomes an empty list.
        val typeName = requireArguments().getString("layer_type") ?: throw Exception("Layer Type not set!")
        this.layerType = AppUtils.findIconSize(typeName) ?: throw Exception("Layer Type Invalid!")
        val filters = requireArguments().getStringArrayList("filters")
        this.filters = filters ?: arrayListOf()

        this.binding!!.secondLayout.setOnClickListener(ImportClickListener(this, 0))

        lstFiles.onItemClickListener = ListItemClickListener(binding, 4)

        // Build root folder choices automatically from known storage dirs
        val folder = when(layerType) {
            LayerType.Mbtiles -> File(StorageDirs.mapsDir, "mbtiles")
            LayerType.KML -> File(StorageDirs.mapsDir, "kml")
            LayerType.Shapefile -> File(StorageDirs.mapsDir, "shapefiles")
            LayerType.GeoPackage -> File(StorageDirs.mapsDir, "geopackage")
            LayerType.GeoJSON -> File(StorageDirs.mapsDir, "geojson")
            else -> null
        }
        // XYZ and WMS have no local folder here, so folder is null, folders stays empty and no
        // file list is shown.
        if (folder != null) {
            // Only the last path segment, e.g. "kml", is reused, so each removable volume is
            // searched in a matching Maps/kml subfolder.
            val name = folder.name
            folders.clear()
            folders.add(FolderEntry(folder, getString(R.string.device_storage)))

            // External removable storage roots (one folder per removable volume).
            val removableRoots =
                ProjectHelper.getExternalMediaDirs().mapNotNull { mediaDir ->
                    try {
                        // isExternalStorageRemovable throws IllegalArgumentException for a path
                        // not on a known storage volume; such a directory is logged and skipped
                        // instead of aborting the whole list.
                        val removable = Environment.isExternalStorageRemovable(mediaDir)
                        if (removable) mediaDir.absolutePath else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
            // Numbering counts only removable volumes and starts at 1: for KML with one removable
            // media dir /storage/ABCD-1234/Android/media/pkg, the second entry is that path plus
            // /Maps/kml, labelled with index 1.
            var index = 1
            removableRoots.forEach { root ->
                val type = File(root, "Maps")
                val file = File(type , name)
                folders.add(FolderEntry(file, getString(R.string.external_storage_i, index++)))
            }
        }

        // ArrayAdapter shows each FolderEntry through its toString.
        spnFolders.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, folders)
        spnFolders.onItemSelectedListener = ItemSelectionListener(this, 3)
        // Single choice lets the list keep one checked row; the first folder's files are then
        // listed at once, without waiting for a spinner selection.
        lstFiles.choiceMode = ListView.CHOICE_MODE_SINGLE

        // Default selection
        if (folders.isNotEmpty()) showFiles(folders.first())
        val button = binding.firstField as Button
        button.setOnClickListener(ImportClickListener(this, 1))
        (binding.fourthLayout as TextView).text = when(layerType) {
            // The when has no else branch, so it must name every LayerType; a new type needs its
            // own title string here.
            LayerType.Mbtiles -> getString(R.string.new_mbtiles_layer)
            LayerType.KML -> getString(R.string.new_kml_layer)
            LayerType.Shapefile -> getString(R.string.new_shp_layer)
            LayerType.GeoPackage -> getString(R.string.new_gpkg_layer)
            LayerType.GeoJSON -> getString(R.string.new_geojson_layer)
            LayerType.XYZ -> getString(R.string.new_xyz_layer)
            LayerType.WMS -> getString(R.string.new_wms_layer)
        }
    }

    /**
     * Rebuilds the file list and the message line for one folder, and returns without effect when
     * the view is gone. Only file names reach the adapter, so rows follow the order in which files
     * were collected.
     */
    fun showFiles(folder: FolderEntry) {
        val binding = this.binding ?: return
        val txtMessage = binding.secondField as TextView
        val files = arrayListOf<File>()
        val dir = folder.folder
        if (filters.isEmpty()) {
            // the folder may not exist yet, e.g. on a removable volume
            dir.listFiles()?.let { files.addAll(it) }
        } else {
            // Each filter lists the folder again, and its matches are appended in filter order
            // without removing repeats. A missing folder makes listFiles return null, and the !!
            // throws into the catch, so the result is the same empty list as in the no-filter
            // case.
            filters.forEach { filter ->
                try {
                    val list = dir.listFiles(FileExtensionFilter(filter, 1))!!
                    files.addAll(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (files.isEmpty()) {
            var dirPath = dir.absolutePath
            // if path contains "SW_Maps", extract and return from "SW_Maps" to the end of the path
            if (dirPath.contains("SW_Maps")) {
                // For example, a path under /storage/ABCD-1234/Android/media/pkg/Maps/kml is shown
                // from Android/media onward; a path with neither marker is shown in full.
                dirPath = dirPath.substring(dirPath.indexOf("SW_Maps"))
            } else if (dirPath.contains("Android")) {
                dirPath = dirPath.substring(dirPath.indexOf("Android"))
            }
            txtMessage.text = getString(R.string.no_files_found_msg, dirPath)
        } else {
            txtMessage.text = getString(R.string.select_file)
        }

        val lstFiles = binding.thirdLayout as ListView
        // A new adapter is set on every call, so the previous rows and the checked position are
        // dropped when the folder changes.
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            files.map { it.name }
        )
        lstFiles.adapter = adapter
    }

}
