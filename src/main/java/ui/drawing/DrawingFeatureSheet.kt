/*
 * Lists the features of one layer in a bottom sheet and hands the one the user taps to
 * onDrawFeature. onCreateView checks the required views and builds a ListLayoutBinding.
 * onViewCreated reads the LAYER_ID argument and loads that layer's features from the open project
 * into an ArrayAdapter. It then wires two click handlers: one gets a ClickHandler with the
 * close-sheet action, the other a MultiActionClickListener bound to the layer. A blank layer id
 * dismisses the sheet before anything is loaded.
 */
package ui.drawing

import app.callbacks.requireValue
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.export.template.ClickHandler
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.Feature
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.map.MultiActionClickListener
import app.ui.binding.ListLayoutBinding
import ui.bottomsheet.NonCancelableBottomSheet
import np.com.softwel.swmaps.R

class DrawingFeatureSheet : NonCancelableBottomSheet() {

    var binding : ListLayoutBinding? = null

    /**
     * Set from the arguments in onViewCreated and blank until then.
     */
    var _layerId = ""
    /**
     * The default does nothing, so the caller must assign it before the sheet is shown for a tap
     * to have any effect.
     */
    var onDrawFeature: (String, Feature) -> Unit = { _, _ -> }



    /**
     * Uses the same lookup pattern: missingId follows the current depth, so the thrown message
     * names the first absent view. txtFilter, txtFilterLayout and txtTitle are only checked for
     * presence, not kept.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_drawing_feature, container, false)
        // id of the view being looked up, reported if it is missing
        var missingId = R.id.btnAddFeature
        val btnAddFeature = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAddFeature)
        if (btnAddFeature != null) {
            missingId = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
            if (btnClose != null) {
                val root = view as ConstraintLayout
                missingId = R.id.lstFeatures
                val lstFeatures = ViewBindings.findChildViewById<ListView>(view, R.id.lstFeatures)
                if (lstFeatures != null) {
                    missingId = R.id.txtFilter
                    if (ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtFilter) != null) {
                        missingId = R.id.txtFilterLayout
                        if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtFilterLayout) != null) {
                            missingId = R.id.txtTitle
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                binding = ListLayoutBinding(root, btnAddFeature, btnClose, lstFeatures, 1)
                                return root
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Cleared before super; onViewCreated returns at once if it is null.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return

        // requireArguments throws IllegalStateException if the sheet was shown without arguments.
        // A missing key yields the empty default and leads to the dismiss below.
        _layerId = requireArguments().getString("LAYER_ID", "")
        if (_layerId.isBlank()) {
            dismiss()
            return
        }


        // ClickHandler receives this sheet and the CLOSE_DRAWING_BOTTOM_SHEET action.
        binding.btnRight.setOnClickListener(ClickHandler(this, ClickHandler.CLOSE_DRAWING_BOTTOM_SHEET))

        // Load features from database
        val features = GeoUtils.loadFeaturesForLayer(LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase, _layerId)
        // Only the names are shown in the list; the Feature objects stay in features.
        val listItems = features.map { it.name }
        // The adapter lists the features in the same order, so a clicked position indexes
        // features. The picked feature is handed on for drawing and the sheet closes.
        val adapterItems = ArrayList(listItems)
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, adapterItems)
        binding.listView.adapter = adapter
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            onDrawFeature(_layerId, features[position])
            // Dismissal follows the callback, so onDrawFeature runs while the sheet is still
            // attached.
            dismiss()
        }

        // The !! means a layer id with no matching feature layer throws NullPointerException here,
        // after the list is already populated.
        val layer = ProjectHelper.findFeatureLayer(LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase, _layerId)!!
        // The listener gets the sheet and the resolved layer; this is the only place the layer
        // object is used.
        binding.btnLeft.setOnClickListener(MultiActionClickListener(7, this, layer))
    }

}
