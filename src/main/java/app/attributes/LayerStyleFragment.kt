/*
 * Shows a bottom sheet for choosing how a layer's features are styled: a single style or styles
 * categorized by a field. onCreateView finds each required view and builds the binding.
 * onViewCreated reads the layer id, table, geometry type and field names from the arguments, loads
 * the saved layer_style rows for that layer and table, and fills the category list, the field
 * spinner, the label spinner and the style-mode spinner from them. Button clicks go to
 * LayerStyleClickListener along with this fragment, and binding lives only between onCreateView
 * and onDestroyView.
 */
package app.attributes

import app.callbacks.requireValue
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
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import adapters.MixedItemAdapter
import app.callbacks.LoadingDialogs
import app.db.GeometryType
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.gnss.AppUtils
import app.gnss.sidebar.ItemSelectionListener
import app.icons.StyleIconRenderer
import app.map4.MapViewModel
import app.ui.binding.NtripConnectionBinding
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class LayerStyleFragment : NonCancelableBottomSheet() {
    var binding: NtripConnectionBinding? = null  // ✅ Nullable binding
    lateinit var styleAdapter: MixedItemAdapter
    lateinit var fieldAdapter: ArrayAdapter<String>
    lateinit var labelFieldAdapter: ArrayAdapter<String>
    val viewModel: MapViewModel by activityViewModels()

    /**
     * This is the single-value style renderer, and it stays null until onViewCreated assigns it.
     */
    var layerStyle: StyleIconRenderer?=null
    var layerId = ""
    var tableName = ""
    /**
     * If arguments are present, onViewCreated replaces this default with the anchor lookup result,
     * or with Point when that lookup returns null. Polygon remains only when there are no
     * arguments.
     */
    var geomType: GeometryType = GeometryType.Polygon
    var fields = arrayOf<String>()
    var callback: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_external_layer_style, container, false)

        // Bind the views, failing on the first one that is missing
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        val btnAddCategory = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAddCategory)
            ?: missing(R.id.btnAddCategory)
        val btnCategorize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnCategorize)
            ?: missing(R.id.btnCategorize)
        val btnClearCategories = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClearCategories)
            ?: missing(R.id.btnClearCategories)
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
            ?: missing(R.id.btnClose)
        val btnSave = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSave)
            ?: missing(R.id.btnSave)
        val btnSingleValueStyle = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSingleValueStyle)
            ?: missing(R.id.btnSingleValueStyle)
        val categorizedStyleItems = ViewBindings.findChildViewById<Group>(view, R.id.categorizedStyleItems)
            ?: missing(R.id.categorizedStyleItems)
        // This cast throws if the inflated root is not a ConstraintLayout.
        val root = view as ConstraintLayout
        // These lookups only check that the views exist, and the results are discarded.
        ViewBindings.findChildViewById<TextView>(view, R.id.lblFieldTitle) ?: missing(R.id.lblFieldTitle)
        val lstCategorizedStyle = ViewBindings.findChildViewById<ListView>(view, R.id.lstCategorizedStyle)
            ?: missing(R.id.lstCategorizedStyle)
        val spnField = ViewBindings.findChildViewById<Spinner>(view, R.id.spnField)
            ?: missing(R.id.spnField)
        val spnLabelField = ViewBindings.findChildViewById<Spinner>(view, R.id.spnLabelField)
            ?: missing(R.id.spnLabelField)
        val spnStyleMode = ViewBindings.findChildViewById<Spinner>(view, R.id.spnStyleMode)
            ?: missing(R.id.spnStyleMode)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView37) ?: missing(R.id.textView37)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView38) ?: missing(R.id.textView38)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView39) ?: missing(R.id.textView39)
        ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) ?: missing(R.id.txtTitle)

        binding = NtripConnectionBinding(
            root,
            btnAddCategory,
            btnCategorize,
            btnClearCategories,
            btnClose,
            btnSave,
            btnSingleValueStyle,
            categorizedStyleItems,
            lstCategorizedStyle,
            spnField,
            spnLabelField,
            spnStyleMode,
            2
        )

        return root
    }

    override fun onDestroyView() {
        // Clearing the binding before super lets late callbacks see null and return early.
        binding = null  // ✅ Clean up to prevent memory leaks
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding there is nothing to set up.
        val binding = this.binding ?: return

        // ---------- Arguments ----------
        arguments?.let {
            // Missing argument keys become empty strings or an empty array, so later queries and
            // adapters still get non-null values.
            layerId = it.getString("layer_id") ?: ""
            tableName = it.getString("table") ?: ""
            geomType = AppUtils.findAnchor(it.getString("geom_type")) ?: GeometryType.Point
            fields = it.getStringArray("fields") ?: emptyArray()
        }

        // ---------- UI: buttons ----------
        binding.btnClose.setOnClickListener(LayerStyleClickListener(this, 0))

        // ---------- DB + renderer init ----------
        val db = (LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue()) as ProjectDatabase
        // COLLATE NOCASE sorts categories alphabetically without regard to case, so "apple" comes
        // before "Banana".
        val q = "SELECT * FROM layer_style WHERE layer_id=? AND table_name=? ORDER BY value COLLATE NOCASE ASC"
        val list = GeoUtils.readLayerList(
            db.rawQueryWithArgs(
                q,
                arrayOf(layerId, tableName)
            )
        )
        // The first row with a non-blank field sets the single-value style. When there is no such
        // row, a default renderer is created that has only the geometry type.
        val firstField = list.firstOrNull { it.field.isNotBlank() }
        if (firstField == null){
            layerStyle = StyleIconRenderer().apply {
                geomType = this@LayerStyleFragment.geomType
            }
        }else{
            layerStyle = StyleIconRenderer(firstField,geomType)
        }


        // The button icon is set only when createIcon returns a bitmap.
        layerStyle?.createIcon()?.let {
            binding.btnSingleValueStyle.setImageBitmap(it)
        }

        // ---------- Adapter ----------
        styleAdapter = MixedItemAdapter(requireActivity())
        styleAdapter.items.clear()
        // Only rows with a non-blank field become category entries, and they keep the query's
        // order.
        list.forEach {
            if (it.field.isNotBlank()) styleAdapter.items.add(StyleIconRenderer(it, geomType))
        }
        binding.lstCategorizedStyle.adapter = styleAdapter

        val fieldList = fields
        // Position 0 of the label list is the "no label" entry, so each field sits one place later
        // than in fieldAdapter. For example, fields ["a","b"] give labels [no label,"a","b"],
        // which puts "b" at 2.
        val labelFields = mutableListOf<String>()
        labelFields.add(getString(R.string.no_label))
        labelFields.addAll(fieldList)

        fieldAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, fields)
        labelFieldAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labelFields)
        binding.spnField.adapter = fieldAdapter
        binding.spnLabelField.adapter = labelFieldAdapter

        // getPosition returns -1 for a missing label. The check pos > 0 skips that case and also
        // the "no label" entry, and either way the spinner stays at position 0. layerStyle was
        // assigned just above.
        val pos = labelFieldAdapter.getPosition(layerStyle!!.detailText)
        if (pos > 0) binding.spnLabelField.setSelection(pos)

        // ---------- Style mode ----------
        binding.spnStyleMode.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf(getString(R.string.single), getString(R.string.categorized))
        )
        binding.spnStyleMode.onItemSelectedListener = ItemSelectionListener(binding,5)
        // Position 1 (categorized) is chosen when any category entry was loaded, and position 0
        // (single) otherwise.
        binding.spnStyleMode.setSelection(if (styleAdapter.items.isNotEmpty()) 1 else 0)
        if (styleAdapter.items.isNotEmpty()) {
            // The field spinner shows the field named by the first category's labelText.
            binding.spnField.setSelection(
                fieldAdapter.getPosition((styleAdapter.items.first() as StyleIconRenderer).labelText)
            )
        }

        // Each button gets its own kind number. These are attached only after every lateinit
        // adapter above has been assigned.
        binding.btnSingleValueStyle.setOnClickListener(LayerStyleClickListener(this, 1))
        binding.btnAddCategory.setOnClickListener(LayerStyleClickListener(this, 2))
        binding.btnCategorize.setOnClickListener(LayerStyleClickListener(this, 3))
        binding.btnClearCategories.setOnClickListener(LayerStyleClickListener(this, 4))
        binding.btnSave.setOnClickListener(LayerStyleClickListener(this, 5))
    }
}
