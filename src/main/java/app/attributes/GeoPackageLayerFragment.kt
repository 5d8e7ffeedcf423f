/*
 * Shows a bottom sheet listing the tables of a GeomOverlay so the user can pick which ones are
 * shown. onCreateView inflates the layout, fails fast if a required child is absent, and builds
 * the binding. onViewCreated then records the enabled table names, attaches a GpkgLayerAdapter
 * over the same layer, and hands the close button to ClickHandler. The caller must assign layer
 * before the view is created, and the binding is dropped again in onDestroyView.
 */
package app.attributes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.layers.GpkgLayerAdapter
import app.map4.MapViewModel
import app.ui.binding.SheetGeopackageLayerBinding
import app.overlay.GeomOverlay
import app.export.template.ClickHandler
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class GeoPackageLayerFragment : NonCancelableBottomSheet() {

    /**
     * Must be set by whoever shows the sheet before onViewCreated runs; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layer: GeomOverlay
    val viewModel: MapViewModel by activityViewModels()


    private var binding: SheetGeopackageLayerBinding? = null
    /**
     * Filled in onViewCreated with the names of tables whose enabled flag is set, in the order of
     * layer.tables.
     */
    val selectedLayerNames = arrayListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // any container.
        val root = requireActivity()
            .layoutInflater
            .inflate(R.layout.sheet_geopackage_layer, null,false)

        // Reports the first required child view that is absent from the layout
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val btnClose = ViewBindings.findChildViewById<ImageButton>(root, R.id.btnClose)
            ?: missing(R.id.btnClose)
        val layout = root as ConstraintLayout
        val lstGpkgLayers = ViewBindings.findChildViewById<ListView>(root, R.id.lstGpkgLayers)
            ?: missing(R.id.lstGpkgLayers)
        // Checked only for presence; the binding does not keep the title view.
        ViewBindings.findChildViewById<TextView>(root, R.id.txtTitle) ?: missing(R.id.txtTitle)

        binding = SheetGeopackageLayerBinding(layout, btnClose, lstGpkgLayers)

        return layout
    }

    override fun onDestroyView() {
        // Cleared so the fragment holds no view references once its view is gone; any later
        // binding!! access would throw.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding ?: return

        val adapter = GpkgLayerAdapter(requireContext(), layer)

        layer.tables.forEach { table ->
            if (table.enabled) selectedLayerNames.add(table.tableName)
        }

        binding!!.lstGpkgLayers.adapter = adapter

        // Closing saves the shown tables and reloads the layer when they changed.
        binding!!.btnClose.setOnClickListener(ClickHandler(this, ClickHandler.ACT_OK_DG_LAYER))
    }

}
