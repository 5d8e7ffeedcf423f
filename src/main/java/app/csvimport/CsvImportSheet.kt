/*
 * Builds a bottom sheet for choosing a CSV file to import, a feature group and a point layer.
 * onCreateView looks up each required child view and wraps the kept ones in a binding; if one is
 * absent it throws with that view's resource name. onViewCreated fills the file list from the
 * Import folder under the storage root, keeping only files with the allowed extensions. It then
 * fills the group spinner from the distinct group names in the open project's database and calls
 * populatePointSpinner, which lists drawn point layers, narrowed to nameFilter when that is set.
 * onDestroyView clears the binding, so each later use checks it for null.
 */
package app.csvimport

import app.callbacks.requireValue
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.createViewModelLazy
import androidx.viewbinding.ViewBindings
import app.context.ProjectHelper
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.db.GeometryType
import app.db.ProjectDatabase
import app.gnss.sidebar.ItemSelectionListener
import app.io.getStringColumn
import app.layers.GenericListAdapter
import app.map4.MapViewModel
import app.ui.binding.AttributeEditorSheetBinding
import ui.bottomsheet.NonCancelableBottomSheet
import java.io.File
import np.com.softwel.swmaps.R

/**
 * Bottom sheet for importing a CSV file. It lists CSV files from the Import folder under the
 * storage root and offers a group filter and a choice of point layer.
 */
class CsvImportSheet : NonCancelableBottomSheet() {
    /**
     * Non-null only between onCreateView and onDestroyView, so code that may run later must read
     * it through a null check.
     */
    var binding: AttributeEditorSheetBinding? = null
    /**
     * Scoped to the activity's ViewModelStore, so other fragments of the same activity get the
     * same MapViewModel instance.
     */
    val viewModel: MapViewModel by createViewModelLazy(
        MapViewModel::class,
        { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /**
     * Assigned only in populatePointSpinner, so reading it before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pointAdapter: GenericListAdapter
    lateinit var groupAdapter: ArrayAdapter<String>
    /**
     * Lower-case extensions allowed in the file list; if this list is empty, onViewCreated lists
     * every entry in the Import folder instead.
     */
    private val extensions = arrayListOf("csv")
    /**
     * Group name that populatePointSpinner filters on; the empty string means no group filter.
     */
    var nameFilter = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_csv_import, container, false)
        // id of the view being looked up, reported if it is missing
        var missingId = R.id.btnAdd
        // Each lookup leaves this labeled block on null, with missingId still holding that view's
        // id, so the throw below names the right view; on success the function returns root from
        // inside the block.
        run bind@{
            val btnAdd = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAdd) ?: return@bind
            missingId = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose) ?: return@bind
            val root = view as ConstraintLayout
            missingId = R.id.lblElevationType
            // These views are looked up only to check that they exist; they are not passed to the
            // binding.
            ViewBindings.findChildViewById<TextView>(view, R.id.lblElevationType) ?: return@bind
            missingId = R.id.lblFileType
            ViewBindings.findChildViewById<TextView>(view, R.id.lblFileType) ?: return@bind
            missingId = R.id.lblGroup
            val lblGroup = ViewBindings.findChildViewById<TextView>(view, R.id.lblGroup) ?: return@bind
            missingId = R.id.lblLayer
            ViewBindings.findChildViewById<TextView>(view, R.id.lblLayer) ?: return@bind
            missingId = R.id.lblNoFile
            val lblNoFile = ViewBindings.findChildViewById<TextView>(view, R.id.lblNoFile) ?: return@bind
            missingId = R.id.lstFiles
            val lstFiles = ViewBindings.findChildViewById<ListView>(view, R.id.lstFiles) ?: return@bind
            missingId = R.id.spnElevation
            val spnElevation = ViewBindings.findChildViewById<Spinner>(view, R.id.spnElevation) ?: return@bind
            missingId = R.id.spnFileType
            val spnFileType = ViewBindings.findChildViewById<Spinner>(view, R.id.spnFileType) ?: return@bind
            missingId = R.id.spnGroup
            val spnGroup = ViewBindings.findChildViewById<Spinner>(view, R.id.spnGroup) ?: return@bind
            missingId = R.id.spnLayer
            val spnLayer = ViewBindings.findChildViewById<Spinner>(view, R.id.spnLayer) ?: return@bind
            missingId = R.id.txtTitle
            ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) ?: return@bind
            binding = AttributeEditorSheetBinding(
                root, btnAdd, btnClose, lblGroup, lblNoFile, lstFiles,
                spnElevation, spnFileType, spnGroup, spnLayer
            )
            return root
        }
        // Reached only when one of the lookups above returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the view is already destroyed there is nothing to wire, so the setup stops here.
        val binding = binding ?: return

        binding.btnClose.setOnClickListener(ImportClickListener(this, 0))

        val fileListView = binding.btnDelete as ListView
        // Single-choice mode lets only one file be checked at a time.
        fileListView.choiceMode = AbsListView.CHOICE_MODE_SINGLE

        val root = StorageDirs.storageRoot
        val openDir = File(root, "Import")

        val binding2 = this.binding
        if (binding2 != null) {
            val listView = binding2.btnSave as TextView
            val files = ArrayList<File>()

            if (extensions.isEmpty()) {
                val all = openDir.listFiles()!!
                files.addAll(all)
            } else {
                for (ext in extensions) {
                    try {
                        // If the folder is missing, listFiles returns null and the !! throws; the
                        // catch logs it, files stays empty and the no-files message is shown.
                        val filtered = openDir.listFiles(FileExtensionFilter(ext, 0))!!
                        files.addAll(filtered)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            if (files.isEmpty()) {
                // Shortens the path shown to the user: /storage/emulated/0/SW_Maps/Import becomes
                // SW_Maps/Import. Without SW_Maps the path is cut at Android, and otherwise it is
                // shown in full.
                var shortPath = openDir.absolutePath
                if (shortPath.contains("SW_Maps")) {
                    shortPath = shortPath.substring(shortPath.indexOf("SW_Maps"))
                }
                else if (shortPath.contains("Android")) {
                    shortPath = shortPath.substring(shortPath.indexOf("Android"))
                }

                listView.text = getString(np.com.softwel.swmaps.R.string.no_files_found_msg, shortPath)
            } else {
                listView.text = getString(np.com.softwel.swmaps.R.string.select_file)
            }
            (binding2.btnDelete as ListView).adapter =
                ArrayAdapter(
                    requireContext(), android.R.layout.simple_list_item_single_choice,
                    files.map { it.name })
        }

        this.binding?.let { groupBinding ->
            val optionsListLabel = groupBinding.txtTitle
            val layerSpinner = groupBinding.optionsView as Spinner
            val currentProject = LoadingDialogs.openProject
            // Uses the current value and falls back to requireValue only when value is null.
            val currentDb = currentProject.value
                ?: currentProject.requireValue() as ProjectDatabase
            var groupList = ArrayList<String>()
            // If rawQuery returns null, groupList stays empty. Names are trimmed, so distinct()
            // then merges names that differ only by outer spaces, which the SQL DISTINCT keeps
            // apart.
            currentDb.rawQuery("SELECT DISTINCT group_name FROM feature_layers ORDER BY UPPER(group_name) ASC")?.let {
                if (it.moveToFirst()) {
                    do {
                        groupList.add(getStringColumn(it, "group_name").trim())
                    } while (it.moveToNext())
                }
                it.close()
                groupList = ArrayList(groupList.distinct())
            }
            // With zero or one group there is nothing to choose between, so the spinner and its
            // label are hidden, but the adapter below is still built.
            if (groupList.size <= 1) {
                layerSpinner.visibility = View.GONE
                optionsListLabel.visibility = View.GONE
            } else {
                layerSpinner.visibility = View.VISIBLE
                optionsListLabel.visibility = View.VISIBLE
            }
            // Sorted again after trimming, ignoring case: " b" and "A" become "A" and "b",
            // although the query sorted " b" first.
            groupList.sortWith { o1, o2 -> o1.compareTo(o2, ignoreCase = true) }
            // Inserted after sorting, so [ALL] stays at position 0 whatever the group names are.
            groupList.add(0, "[ALL]")
            val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_dropdown_item, groupList)
            groupAdapter = adapter
            layerSpinner.adapter = adapter

            layerSpinner.onItemSelectedListener = ItemSelectionListener(this, 1)
        }

        // populate the point layer spinner
        populatePointSpinner()

        binding.btnAddOption.setOnClickListener(ImportClickListener(this, 1))
    }

    fun populatePointSpinner() {
        val binding = binding ?: return
        val currentProject = LoadingDialogs.openProject
        val layerManager = ProjectHelper.getFeatureLayers(
            currentProject.value ?: currentProject.requireValue() as ProjectDatabase
        )
        // Keeps only drawn point layers; with nameFilter set, the group name must match exactly,
        // so "Roads" excludes layers in "roads".
        val allLayers =
            if (nameFilter == "") layerManager.filterTo(ArrayList<Any>()) { it.geometryType == GeometryType.Point && it.drawn }
            else layerManager.filterTo(ArrayList<Any>()) { it.groupName == nameFilter && it.geometryType == GeometryType.Point && it.drawn }
        // A new adapter is built on every call, so calling this again after nameFilter changes
        // refreshes the layer spinner.
        pointAdapter = GenericListAdapter(requireActivity(), allLayers, 3)
        (binding.txtAttrName as Spinner).adapter = pointAdapter
    }
}
