/*
 * Shows a sidebar listing the features of one layer, narrowed first by an optional layer group and
 * then by a layer spinner. After the view is bound, setupGroupSpinner fills the group choices.
 * Choosing a group through SpinnerSelectionListener calls populateLayerSpinner, which lists only
 * non-empty layers of that group and then calls updateFeatureList to load the chosen layer's
 * features into the FeatureAdapter. The selectedGroup string carries state between these steps,
 * and an empty string means every group. Each method returns early once the view binding has been
 * cleared.
 */
package app.quadevan

import app.callbacks.requireValue
import android.os.Bundle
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
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.context.ProjectHelper
import app.data.model.FeatureLayer
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.gnss.sidebar.ListItemClickListener
import app.io.getStringColumn
import app.layers.GenericListAdapter
import app.map.MultiActionClickListener
import app.map4.MapViewModel
import app.ui.binding.TextInputFormBinding
import app.ui.list.FeatureAdapter
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class FeatureListSidebarFragment : SidebarFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside that window.
     */
    private var binding: TextInputFormBinding? = null
    /**
     * Created in onViewCreated before setupGroupSpinner runs, because that call can reach
     * updateFeatureList, which reads this adapter.
     */
    lateinit var featureListAdapter: FeatureAdapter
    lateinit var groupAdapter: ArrayAdapter<*>
    /**
     * Empty as declared, so populateLayerSpinner falls back to the saved prev_layer preference.
     */
    private val initialLayerId: String = ""
    /**
     * Replaced on each populateLayerSpinner call; getSelectedLayer indexes into its items by
     * spinner position.
     */
    lateinit var layerAdapter: GenericListAdapter
    /**
     * Empty means no group filter. The group spinner's listener sets it, and position 0 ([ALL])
     * maps to empty.
     */
    var selectedGroup: String = ""

    /**
     * Scoped to the hosting activity, so other fragments of that activity get the same
     * MapViewModel instance.
     */
    val viewModel: MapViewModel by activityViewModels()

    fun populateLayerSpinner() {
        val binding = this.binding ?: return
        val layerSpinner = binding.fourthLayout as Spinner

        val db = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
        val layers = ProjectHelper.getFeatureLayers(db)
        // Only layers that already hold at least one feature are listed
        val filteredLayers: ArrayList<FeatureLayer> = layers.filterTo(ArrayList()) { layer ->
            val project = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            // Runs one COUNT query per layer, fetching the open project again for each one.
            project.queryInt(
                "SELECT COUNT(*) FROM features WHERE layer_id=?;",
                arrayOf(layer.uuid)
            ) > 0
        }

        // With groups A and B and selectedGroup "B", only non-empty layers in group B remain. An
        // empty selection keeps every non-empty layer.
        val groupedLayers = if (selectedGroup.isEmpty()) {
            filteredLayers
        } else {
            filteredLayers.filterTo(ArrayList()) { it.groupName == selectedGroup }
        }
        layerAdapter = GenericListAdapter(requireContext(), ArrayList<Any>(groupedLayers), 3)
        layerSpinner.adapter = layerAdapter

        // With initialLayerId empty, the id comes from the prev_layer preference. A missing
        // preference yields the empty default.
        val lastLayerId = initialLayerId
            .ifEmpty { ProjectHelper.getPreferences().getString("prev_layer", "")!! }
        val layerIndex = layerAdapter.items.indexOfFirst {
            (it as FeatureLayer).uuid == lastLayerId
        }

        // If the remembered layer is not in the filtered list, the spinner keeps its adapter's
        // default selection.
        if (lastLayerId.isNotEmpty() && layerIndex != -1) {
            layerSpinner.setSelection(layerIndex)
        }
        // Called directly because the selection listener is attached only on the next line. This
        // fills the list for whatever layer is selected now.
        updateFeatureList()
        layerSpinner.onItemSelectedListener = SpinnerSelectionListener(this, 1)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_feature_list_sidebar, container, false)
        // Id of the first required child that could not be found
        var missingId = R.id.btnClose
        // Each lookup is nested inside the previous one, and missingId is advanced just before
        // each lookup. On failure it therefore names the first view that was absent.
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnDeleteAll
            val btnDeleteAll = ViewBindings.findChildViewById<Button>(view, R.id.btnDeleteAll)
            if (btnDeleteAll != null) {
                missingId = R.id.btnMaximize
                val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize)
                if (btnMaximize != null) {
                    // The inflated view itself is the layout's ConstraintLayout and becomes the
                    // binding root.
                    val root = view as ConstraintLayout
                    missingId = R.id.lblGroup
                    val lblGroup = ViewBindings.findChildViewById<TextView>(view, R.id.lblGroup)
                    if (lblGroup != null) {
                        missingId = R.id.lstFeatures
                        val lstFeatures = ViewBindings.findChildViewById<ListView>(view, R.id.lstFeatures)
                        if (lstFeatures != null) {
                            missingId = R.id.spnGroup
                            val spnGroup = ViewBindings.findChildViewById<Spinner>(view, R.id.spnGroup)
                            if (spnGroup != null) {
                                missingId = R.id.spnLayer
                                val spnLayer = ViewBindings.findChildViewById<Spinner>(view, R.id.spnLayer)
                                if (spnLayer != null) {
                                    missingId = R.id.textView72
                                    // textView72 and txtTitle must exist but are not kept in the
                                    // binding.
                                    if (ViewBindings.findChildViewById<TextView>(view, R.id.textView72) != null) {
                                        missingId = R.id.txtTitle
                                        if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                            val binding = TextInputFormBinding(
                                                root, btnClose, btnDeleteAll, btnMaximize,
                                                lblGroup, lstFeatures, spnGroup, spnLayer, 2
                                            )
                                            this.binding = binding
                                            return root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Dropping the binding makes populateLayerSpinner, updateFeatureList and the other binding
        // users return early once the view is gone.
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = this.binding ?: return
        // secondLayout is used as the maximize button. firstLayout gets the close action
        // (SidebarClickListener mode 0), and firstField gets the delete-all action (mode 1).
        val btnMaximize = binding.secondLayout as ImageButton

        featureListAdapter = FeatureAdapter(requireActivity() as MainActivity)

        binding.firstLayout.setOnClickListener(SidebarClickListener(this, 0))

        // A single MultiActionClickListener with code 14 serves the maximize button.
        val onClickListener = MultiActionClickListener(14, this, binding)

        with(binding) {
            btnMaximize.setOnClickListener(onClickListener)
            updateMaximizeIcon(btnMaximize)
            // With at most one group this loads layers and features at once, which is why the
            // feature adapter must already exist here.
            setupGroupSpinner()
            (thirdLayout as ListView).adapter = getFeatureAdapter()
            firstField.setOnClickListener(SidebarClickListener(this@FeatureListSidebarFragment, 1))
        }

    }

    override fun getTitle(): String = "Feature List"

    /**
     * Reads the layer spinner's current position. A position of -1, meaning nothing is selected
     * (for example with an empty adapter), gives null.
     */
    fun getSelectedLayer(): FeatureLayer? {
        val binding = this.binding ?: return null
        val layerSpinner = binding.fourthLayout as Spinner
        return if (layerSpinner.selectedItemPosition >= 0) {
            layerAdapter.items[layerSpinner.selectedItemPosition] as FeatureLayer
        } else null
    }

    fun getFeatureAdapter(): FeatureAdapter = featureListAdapter

    /**
     * With no selected layer the list is emptied in place. Otherwise the adapter's source is set
     * to that layer and its feature list is replaced with the layer's features from the open
     * project.
     */
    fun updateFeatureList() {
        val binding = this.binding ?: return

        if (getSelectedLayer() == null) {
            getFeatureAdapter().features.clear()
            getFeatureAdapter().notifyDataSetChanged()
            return
        }

        getFeatureAdapter().selectedSource = getSelectedLayer()
        getFeatureAdapter().features =
            GeoUtils.loadFeaturesForLayer(
                LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                getSelectedLayer()!!.uuid
            )

        (binding.thirdLayout as ListView).onItemClickListener = ListItemClickListener(this, 8)
        // The item-click listener is reattached on every refresh before the adapter is told its
        // data changed.
        getFeatureAdapter().notifyDataSetChanged()
    }

    fun setupGroupSpinner() {
        val binding = this.binding ?: return
        val lblGroup = binding.secondField
        val groupSpinner = binding.thirdField as Spinner

        val db = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
        // Names are trimmed and then deduplicated, so group_name values "Roads" and "Roads "
        // become one entry.
        val groups = ArrayList(
            db.rawQuery("SELECT DISTINCT group_name FROM feature_layers ORDER BY UPPER(group_name) ASC")?.use { cursor ->
                generateSequence {
                    if (cursor.moveToNext()) cursor.getStringColumn("group_name").trim() else null
                }.toCollection(arrayListOf()).distinct()
            } ?: arrayListOf()
        )

        // With zero or one group there is nothing to choose, so the group controls are hidden and
        // layers load right away. With more groups, layers load when the group spinner reports a
        // selection.
        if (groups.size <= 1) {
            groupSpinner.visibility = View.GONE
            lblGroup.visibility = View.GONE
            populateLayerSpinner()
        } else {
            groupSpinner.visibility = View.VISIBLE
            lblGroup.visibility = View.VISIBLE
        }

        // The lowercase sort orders the trimmed names case-insensitively. "[ALL]" then takes
        // position 0, which SpinnerSelectionListener treats as no filter.
        groups.sortWith(compareBy { it.lowercase() })
        groups.add(0, "[ALL]")

        groupAdapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_dropdown_item,
            groups
        )
        groupSpinner.adapter = groupAdapter
        groupSpinner.onItemSelectedListener = SpinnerSelectionListener(this, 0)
    }
}
