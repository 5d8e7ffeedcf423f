/*
 * Shows the map's layers in a list and lets the user choose the background map, filter the list by
 * layer kind or feature-layer group, toggle the tracks, photos and debug overlays, and open the
 * dialogs that add layers. onCreateView checks that every required view is in the inflated layout
 * and builds the binding. onViewCreated then wires every listener through that binding.
 * refreshLayerList owns the LayerListAdapter: the first call creates it and attaches it to the
 * list, later calls reload it in place, and removeLayer reloads it too. The shared MapViewModel
 * supplies the current map type and is handed to the adapter.
 */
package app.welvilix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.callbacks.SidebarFragment
import app.context.ProjectHelper
import kotlinx.coroutines.launch
import android.view.MenuItem
import app.feature.MapSyncAction
import app.db.LayerType
import app.layers2.AddFileLayerSheet
import app.layers2.AddTileLayerDialog
import app.layers2.AddWmsLayerDialog
import app.data.model.ExternalLayer
import app.layers.LayerListAdapter
import app.layers2.AddFeatureLayerDialog
import app.map.MultiActionClickListener
import app.gnss.sidebar.ListItemClickListener
import app.map4.MapType
import app.map4.MapViewModel
import app.ui.binding.AttributeEditorSheetBinding
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.checkbox.MaterialCheckBox
import np.com.softwel.swmaps.R

class LayersSidebarFragment : SidebarFragment() {

    override fun getTitle(): String = "Layers"

    /**
     * Store and factory both come from the activity, so this MapViewModel is shared with the
     * activity and its other fragments.
     */
    @Suppress("UNCHECKED_CAST")
    val viewModel: MapViewModel by createViewModelLazy(
        MapViewModel::class,
        ActivityViewModelLambda(this, 0) as () -> ViewModelStore,
        factoryProducer = ActivityViewModelLambda(this, 1) as () -> ViewModelProvider.Factory
    )
    /**
     * Null until the first refreshLayerList call creates it. onDestroyView does not clear it, so
     * the same instance, with its filter, is still here when the view is recreated.
     */
    var layerListAdapter: LayerListAdapter? = null
    /**
     * Holds the map type codes offered in the background spinner. It is assigned in onViewCreated
     * and used only there, to find the position of the current map type. Reading it before that
     * throws, because it is lateinit.
     */
    private lateinit var backgroundMapAdapter: ArrayAdapter<String>

    /**
     * Set in onCreateView only after every required view was found, and cleared in onDestroyView,
     * so a non-null value belongs to the current view.
     */
    var binding: AttributeEditorSheetBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_layer_sidebar, container, false)
        // id always holds the view being looked up, so the throw below names the first one that is
        // missing.
        var id = R.id.btnAddLayer
        // The nesting fixes the order of the checks, btnAddLayer first and txtTitle last, so a
        // layout missing two views reports only the earlier one.
        val btnAddLayer = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAddLayer)
        if (btnAddLayer != null) {
            id = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
            if (btnClose != null) {
                id = R.id.btnMaximize
                val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize)
                if (btnMaximize != null) {
                    id = R.id.chkShowDebug
                    val chkShowDebug = ViewBindings.findChildViewById<MaterialCheckBox>(view, R.id.chkShowDebug)
                    if (chkShowDebug != null) {
                        id = R.id.chkShowPhotos
                        val chkShowPhotos = ViewBindings.findChildViewById<MaterialCheckBox>(view, R.id.chkShowPhotos)
                        if (chkShowPhotos != null) {
                            id = R.id.chkShowTracks
                            val chkShowTracks = ViewBindings.findChildViewById<MaterialCheckBox>(view, R.id.chkShowTracks)
                            if (chkShowTracks != null) {
                                id = R.id.lblFilterTitle
                                // lblFilterTitle, textView4, textView5 and txtTitle must exist but
                                // are not kept in the binding.
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.lblFilterTitle) != null) {
                                    id = R.id.lstLayers
                                    val lstLayers = ViewBindings.findChildViewById<ListView>(view, R.id.lstLayers)
                                    if (lstLayers != null) {
                                        id = R.id.spnBackgroundMap
                                        val spnBackgroundMap = ViewBindings.findChildViewById<Spinner>(view, R.id.spnBackgroundMap)
                                        if (spnBackgroundMap != null) {
                                            id = R.id.spnFilter
                                            val spnFilter = ViewBindings.findChildViewById<Spinner>(view, R.id.spnFilter)
                                            if (spnFilter != null) {
                                                id = R.id.textView4
                                                if (ViewBindings.findChildViewById<TextView>(view, R.id.textView4) != null) {
                                                    id = R.id.textView5
                                                    if (ViewBindings.findChildViewById<TextView>(view, R.id.textView5) != null) {
                                                        id = R.id.txtTitle
                                                        if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                                            // The cast requires the layout's root to be a
                                                            // ConstraintLayout. Any other root type throws
                                                            // ClassCastException here instead of the
                                                            // missing-view error.
                                                            val layout = view as ConstraintLayout
                                                            // The constructor is positional, so the found views
                                                            // must be passed in exactly this order. The four
                                                            // TextViews that were only checked are not passed.
                                                            binding = AttributeEditorSheetBinding(
                                                                layout, btnAddLayer, btnClose, btnMaximize,
                                                                chkShowDebug, chkShowPhotos, chkShowTracks,
                                                                lstLayers, spnBackgroundMap, spnFilter
                                                            )
                                                            return layout
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if spnFilter is absent, the message carries spnFilter's resource name.
        val resourceName = view.resources.getResourceName(id)
        // The exception propagates out of onCreateView, so binding stays null and onViewCreated is
        // not reached.
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Clearing the binding keeps no view references past the view's lifetime, and
        // refreshLayerList returns early while it is null.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView either sets binding or throws, so b is normally non-null here.
        val b = binding ?: return
        // Binding property names differ from the layout ids. txtTitle is the debug box, btnSave the
        // photos box, lstOptions the tracks box, btnDelete the maximize button, spnAttrType the
        // background map spinner, txtAttrName the filter spinner and optionsView the layer list.
        val debugCheck = b.txtTitle as MaterialCheckBox
        val photosCheck = b.btnSave as MaterialCheckBox
        val tracksCheck = b.lstOptions as MaterialCheckBox
        // Each cast throws ClassCastException if the binding field holds a view of another type.
        val maximizeButton = b.btnDelete as ImageButton

        b.btnClose.setOnClickListener(LayerMenuClickListener(this, 0))
        maximizeButton.setOnClickListener(MultiActionClickListener(6, this, b))
        // Sets the maximize button's icon once, before its listener can run.
        updateMaximizeIcon(maximizeButton)

        binding?.let { currentBinding ->
            (currentBinding.spnAttrType as Spinner).apply {
                // The spinner shows MapType codes, and its positions index this array. For
                // example, without Play Services the array is [NONE.code, OSM.code], so OSM is
                // position 1. With them it follows MapType.entries in declaration order.
                adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(requireActivity())
                        .let { available ->
                            // Without Play Services only the non-Google map types are offered
                            if (available != ConnectionResult.SUCCESS)
                                // Any status other than SUCCESS, such as service missing or update
                                // required, takes this branch.
                                arrayListOf(MapType.NONE, MapType.OSM)
                            else
                                MapType.entries
                        }
                        .map { it.code }
                        .toTypedArray()
                ).also { backgroundMapAdapter = it }
                // When the type is null or not among the offered codes, getPosition returns -1.
                setSelection(backgroundMapAdapter
                    .getPosition(viewModel.mapType.value?.code ?: ""))
                // The listener is attached only after the initial selection is set.
                onItemSelectedListener = SpinnerSelectionListener(currentBinding, this@LayersSidebarFragment, 1)
            }
        }

        // The layer adapter has to exist before the filter list is built, because the code below
        // dereferences it with !!.
        refreshLayerList()
        binding?.let { currentBinding ->
            (currentBinding.txtAttrName as Spinner).apply {
                // Positions 0 to 2 are the fixed entries in this order, so the first group name is
                // at position 3.
                val list = ArrayList<String>().apply {
                    add(getString(R.string.all_layers))
                    add(getString(R.string.feature_layers))
                    add(getString(R.string.external_layers))
                    // The three fixed entries come first, then the group names of the feature
                    // layers, with blank names skipped.
                    layerListAdapter!!
                        .allItems
                        .map { it.featureLayer }
                        .filterNotNull()
                        .map { it.groupName }
                        .distinct()
                        .forEach {
                            // distinct runs before the blank check, compares exact strings and
                            // keeps first-seen order. For example, group names Roads, blank,
                            // Roads, Rivers add Roads at position 3 and Rivers at 4, while roads
                            // in lower case would be a separate entry.
                            if (it.isNotBlank())
                                add(it)
                        }
                }
                // The listener is detached while the adapter is swapped, then reattached with this
                // same list so that positions in mode 0 index it.
                onItemSelectedListener = null
                // The group entries are computed only here. refreshLayerList reloads the layers
                // but does not rebuild this list.
                adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    list
                )
                onItemSelectedListener = SpinnerSelectionListener(list, this@LayersSidebarFragment, 0)
            }
        }
        (b.optionsView as ListView).onItemClickListener = ListItemClickListener(this@LayersSidebarFragment, 3)

        // With nothing stored, tracks and photos start shown and debug starts hidden.
        tracksCheck.isChecked = ProjectHelper.getPreferences().getBoolean("MAP_TRACKS_VISIBLE", true)
        photosCheck.isChecked = ProjectHelper.getPreferences().getBoolean("MAP_PHOTOS_VISIBLE", true)
        debugCheck.isChecked = ProjectHelper.getPreferences().getBoolean("MAP_DEBUG_VISIBLE", false)

        // The listeners are attached after the states are restored, so restoring neither writes
        // preferences nor redraws.
        tracksCheck.setOnCheckedChangeListener(LayerVisibilityListener(this, 0))
        photosCheck.setOnCheckedChangeListener(LayerVisibilityListener(this, 1))
        debugCheck.setOnCheckedChangeListener(LayerVisibilityListener(this, 2))

        b.btnAddOption.setOnClickListener(LayerMenuClickListener(this, 1))
    }

    /**
     * Does nothing while binding is null, not even create the adapter. The first call creates the
     * adapter, makes this fragment its changeListener and sets it on the layer list. Later calls
     * run loadLayers on the same instance. Either way the previous filter is reapplied afterwards,
     * so a list filtered to Roads stays filtered to Roads after a reload.
     */
    fun refreshLayerList() {
        val b = binding ?: return
        // The current filter carries across reloads. Before the first adapter exists it is empty.
        val filter = layerListAdapter?.filter ?: ""
        if (layerListAdapter == null) {
            layerListAdapter = LayerListAdapter(requireContext(), viewModel).apply {
                changeListener = this@LayersSidebarFragment
            }
            (b.optionsView as ListView).adapter = layerListAdapter
        } else {
            // An existing adapter is kept and only reloaded, so the ListView keeps the same
            // adapter instance.
            layerListAdapter!!.loadLayers()
        }
        // filter was read before loadLayers ran, so the value reapplied is the one in effect
        // before the reload. On the first call it is the empty string.
        layerListAdapter!!.applyFilter(filter)
    }

    /**
     * drawn is false for add_feature_layer and true for add_drawn_feature_layer. The dialog
     * reports back through LayerEventHandler mode 0.
     */
    fun showLayerDialog(drawn: Boolean) {
        val dialog = AddFeatureLayerDialog().apply {
            listener = LayerEventHandler(this@LayersSidebarFragment, 0)
            arguments = Bundle().apply {
                // "drawn" is passed to the dialog through its arguments.
                putBoolean("drawn", drawn)
            }
        }
        // The dialog is shown on the parent fragment manager, the one holding this sidebar.
        // dialog.tag is read before show, while no tag is assigned yet.
        dialog.show(parentFragmentManager, dialog.tag)
    }

    /**
     * Reloads the adapter at once, then launches MapSyncAction on the activity's lifecycleScope.
     * That coroutine starts on the main thread and lasts until the activity is destroyed, so it is
     * not cancelled when this sidebar's view goes away.
     */
    fun removeLayer(layer: ExternalLayer, callback: () -> Unit) {
        // The list reloads before the launched delete runs.
        layerListAdapter?.loadLayers()
        // The callback runs only after the repository delete returns, and neither runs when the
        // fragment has no activity.
        activity?.lifecycleScope?.launch {
            // Loads (or reloads) the layer on the map, then runs the callback.
            MapSyncAction(1, layer, callback, this@LayersSidebarFragment).run()
        }
    }

    /**
     * Handles the add-layer popup: feature layers open AddFeatureLayerDialog, file layers
     * AddFileLayerSheet with their type and extensions, WMS and XYZ their dialogs.
     */
    fun onAddLayerMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_feature_layer -> showLayerDialog(false)
            R.id.add_drawn_feature_layer -> showLayerDialog(true)
            // The WMS and XYZ dialogs get an empty arguments Bundle and report through
            // LayerEventHandler modes 8 and 9.
            R.id.add_wms_layer -> AddWmsLayerDialog().also {
                it.arguments = Bundle()
                it.listener = LayerEventHandler(this, 8)
                it.show(parentFragmentManager, it.tag)
            }
            R.id.add_xyz_layer -> AddTileLayerDialog().also {
                it.arguments = Bundle()
                it.listener = LayerEventHandler(this, 9)
                it.show(parentFragmentManager, it.tag)
            }
            else -> {
                // The handler mode tells ImportClickListener which kind of layer to create.
                val (type, filters, mode) = when (item.itemId) {
                    R.id.add_mbtiles_layer -> Triple(LayerType.Mbtiles, arrayListOf("mbtiles"), 4)
                    R.id.add_kml_layer -> Triple(LayerType.KML, arrayListOf("kml"), 3)
                    R.id.add_shp_layer -> Triple(LayerType.Shapefile, arrayListOf("shp"), 5)
                    R.id.add_gpkg_layer -> Triple(LayerType.GeoPackage, arrayListOf("gpkg"), 2)
                    R.id.add_geojson_layer -> Triple(LayerType.GeoJSON, arrayListOf("geojson", "json"), 1)
                    else -> return false
                }
                AddFileLayerSheet().also {
                    it.arguments = Bundle().apply {
                        // The sheet receives the type as its dbValue string, and the accepted
                        // extensions, without leading dots, as a string list.
                        putString("layer_type", type.dbValue)
                        putStringArrayList("filters", filters)
                    }
                    it.listener = LayerEventHandler(this, mode)
                    it.show(parentFragmentManager, it.tag)
                }
            }
        }
        // Every handled id reaches this line. The only false comes from the unknown-id return in
        // the inner when.
        return true
    }
}
