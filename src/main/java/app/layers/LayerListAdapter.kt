/*
 * Drives the layers sidebar list. It reads the open project's feature and external layers, wraps
 * each in a LayerRef, sorts them and assigns descending z indices, then narrows them with a filter
 * string into the rows that are shown. getView binds each row's title, subtitle, checkbox, icon
 * and button visibility from its LayerRef. It attaches listeners that carry a numeric action code,
 * and it flags external rows whose map overlay holds items. loadLayers runs in init and ends on
 * both paths by reapplying the current filter, so visibleItems always follows allItems.
 * selectedName picks the row that is drawn highlighted and expanded.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

import com.google.android.material.checkbox.MaterialCheckBox

import java.io.File

import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.db.LayerType
import app.feature.LayerTileProvider
import app.icons.StyleIconRenderer
import app.layers3.LayerRef
import app.welvilix.LayersSidebarFragment
import app.map.ItemComparator
import app.map4.MapViewModel
import app.ui.binding.NtripConnectionBinding

import np.com.softwel.swmaps.R

class LayerListAdapter(
    private val context: Context,
    private val map: MapViewModel
) : BaseAdapter() {

    /**
     * Holds every layer of the open project; visibleItems is derived from it by applyFilter and is
     * what the adapter counts and draws.
     */
    var allItems = ArrayList<LayerRef>()
    var visibleItems: List<LayerRef> = emptyList()
    var changeListener: LayersSidebarFragment? = null

    /**
     * Starts on the all-layers label, which applyFilter treats the same as a blank filter.
     */
    var filter = context.getString(R.string.all_layers)
    /**
     * Compared with each row's layerId in getView to decide which row gets the selected styling
     * and the visible options strip.
     */
    var selectedName = ""
    /**
     * True while getView writes into a row's views. Setting chkIsActive.isChecked on a recycled
     * row can fire the LayerCheckListener left from its previous item, and that happens inside
     * this window.
     */
    var isBinding = false

    init {
        loadLayers()
    }

    /**
     * Matches against localized labels. A blank filter or the all-layers label keeps every layer,
     * and the feature-layers and external-layers labels split the list on LayerRef.external. Any
     * other text is taken as a group name that only feature layers can match: filter "Roads" keeps
     * feature layers whose groupName is "Roads" and drops every external layer. The !it.external
     * test runs first, so featureLayer is dereferenced only for feature layers.
     */
    fun applyFilter(filter: String) {
        this@LayerListAdapter.filter = filter

        visibleItems = when {
            filter.isBlank() -> allItems
            filter == context.getString(R.string.all_layers) -> allItems
            filter == context.getString(R.string.feature_layers) ->
                allItems.filterNot { it.external }
            filter == context.getString(R.string.external_layers) ->
                allItems.filter { it.external }
            else -> allItems.filter {
                !it.external &&
                        it.featureLayer!!.groupName == filter
            }
        }

        notifyDataSetChanged()
    }

    fun loadLayers() {

        // With no open project the list is emptied, and the filter is still reapplied so
        // visibleItems and the widget are cleared too.
        val db = LoadingDialogs.openProject.value ?: run {
            allItems = ArrayList()
            applyFilter(filter)
            return
        }

        val merged = ArrayList<LayerRef>()

        ProjectHelper.getFeatureLayers(db).map {
            LayerRef().apply {
                external = false
                featureLayer = it
            }
        }.let(merged::addAll)

        ProjectHelper.getExternalLayers(db).map {
            LayerRef().apply {
                external = true
                externalLayer = it
            }
        }.let(merged::addAll)

        // Lists of zero or one layer are left in the order they were read.
        if (merged.size > 1)
            merged.sortWith(ItemComparator(11))

        // z indices count down from 9000 plus the layer count, so the first layer after sorting
        // gets the highest: three layers get 9003, 9002 and 9001.
        var index = 9_000 + merged.size

        for (layer in merged) {
            layer.zIndex = index--
        }

        // allItems is replaced only after the new list is fully built, sorted and indexed.
        allItems = merged

        applyFilter(filter)
    }

    override fun getCount() = visibleItems.size
    override fun getItem(position: Int) = visibleItems[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A row is inflated only when there is no view to recycle. Its holder is stored in the
        // card's tag, so a recycled row skips the view lookups.
        val holder: LayerViewHolder = if (convertView == null) {

            val rowView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.row_item_layer, parent, false)

            // Id of the view being looked up, reported if it is missing from the layout
            var missingId = R.id.btnDeleteLayer
            // Each lookup records its id before searching. When a view is missing, the labelled
            // block returns null and the exception names exactly that view. The container is
            // required to exist but is not kept.
            val binding = run bind@{
                val btnDeleteLayer = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnDeleteLayer)
                    ?: return@bind null
                missingId = R.id.btnLayerDown
                val btnLayerDown = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnLayerDown)
                    ?: return@bind null
                missingId = R.id.btnLayerErrors
                val btnLayerErrors = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnLayerErrors)
                    ?: return@bind null
                missingId = R.id.btnLayerStyle
                val btnLayerStyle = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnLayerStyle)
                    ?: return@bind null
                missingId = R.id.btnLayerUp
                val btnLayerUp = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnLayerUp)
                    ?: return@bind null
                missingId = R.id.btnSettings
                val btnSettings = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnSettings)
                    ?: return@bind null
                missingId = R.id.btnZoomExtents
                val btnZoomExtents = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnZoomExtents)
                    ?: return@bind null
                missingId = R.id.chkIsActive
                val chkIsActive = ViewBindings.findChildViewById<MaterialCheckBox>(rowView, R.id.chkIsActive)
                    ?: return@bind null
                missingId = R.id.container
                ViewBindings.findChildViewById<ConstraintLayout>(rowView, R.id.container)
                    ?: return@bind null
                missingId = R.id.layerOptions
                val layerOptions = ViewBindings.findChildViewById<LinearLayout>(rowView, R.id.layerOptions)
                    ?: return@bind null
                missingId = R.id.lblSubtitle
                val lblSubtitle = ViewBindings.findChildViewById<TextView>(rowView, R.id.lblSubtitle)
                    ?: return@bind null
                missingId = R.id.lblTitle
                val lblTitle = ViewBindings.findChildViewById<TextView>(rowView, R.id.lblTitle)
                    ?: return@bind null

                // The inflated root is cast to CardView, which is the root type this binding
                // takes; the final 1 is passed unchanged.
                NtripConnectionBinding(
                    rowView as CardView,
                    btnDeleteLayer,
                    btnLayerDown,
                    btnLayerErrors,
                    btnLayerStyle,
                    btnLayerUp,
                    btnSettings,
                    btnZoomExtents,
                    chkIsActive,
                    layerOptions,
                    lblSubtitle,
                    lblTitle,
                    1
                )
            } ?: throw NullPointerException(
                "Missing required view with ID: " + rowView.resources.getResourceName(missingId)
            )

            LayerViewHolder(binding).also {
                it.cardView.tag = it
            }

        } else {
            // Only views created in the branch above reach this point, and their tag is always the
            // holder.
            convertView.tag as LayerViewHolder
        }

        val item = visibleItems[position]

        // Raised before the checkbox is set; see isBinding.
        isBinding = true

        val binding = holder.binding

        with(binding) {

            // A row is either external or feature, and the matching layer field must be non-null
            // or the !! throws.
            lblTitle.text = if (item.external)
                item.externalLayer!!.name
            else
                item.featureLayer!!.name

            chkIsActive.isChecked = if (item.external)
                item.externalLayer!!.active
            else
                item.featureLayer!!.active

            val externalLayer = item.externalLayer
            val featureLayer = item.featureLayer

            if (item.external) {

                val layer = externalLayer!!
                // XYZ and WMS sources show their full path (a URL). File-based sources show
                // only the file name.
                lblSubtitle.text = when (layer.sourceType) {
                    LayerType.XYZ,
                    LayerType.WMS -> layer.fullPath
                    else -> File(layer.fullPath).name
                }
                // The style button is always hidden for external layers. Settings and
                // zoom-to-extents appear only for the source types listed: an XYZ layer shows
                // settings but not zoom, and an Mbtiles layer shows zoom but not settings.
                btnLayerStyle.visibility = View.GONE
                btnSettings.visibility =
                    when (layer.sourceType) {
                        LayerType.Shapefile,
                        LayerType.GeoPackage,
                        LayerType.GeoJSON,
                        LayerType.WMS,
                        LayerType.XYZ -> View.VISIBLE
                        else -> View.GONE
                    }
                btnZoomExtents.visibility = when (layer.sourceType) {
                    LayerType.Shapefile,
                    LayerType.GeoPackage,
                    LayerType.GeoJSON,
                    LayerType.Mbtiles -> View.VISIBLE
                    else -> View.GONE
                }

            } else {

                val layer = featureLayer!!

                // All three buttons are reset to visible because a recycled row may have hidden
                // them while showing an external layer.
                btnLayerStyle.visibility = View.VISIBLE
                btnSettings.visibility = View.VISIBLE
                btnZoomExtents.visibility = View.VISIBLE
                val renderer = StyleIconRenderer(layer)

                val geometry = layer.geometryType
                btnLayerStyle.setImageBitmap(renderer.createIcon())
                // Drawn layers show the geometry label inside the drawn format string; other
                // feature layers show the bare label.
                lblSubtitle.text = if (layer.drawn)
                    context.getString(R.string.drawn, geometry.label)
                else
                    geometry.label
            }

            // Listeners are replaced on every bind so a recycled row acts on its current item.
            // Codes 0 to 6 are paired with the delete, down, up, zoom, style, settings and errors
            // buttons.
            btnDeleteLayer.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 0)
            )
            btnLayerDown.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 1)
            )
            btnLayerUp.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 2)
            )
            btnZoomExtents.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 3)
            )
            btnLayerStyle.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 4)
            )
            // Attached after isChecked is set, so this row's new listener does not fire for the
            // value just assigned.
            chkIsActive.setOnCheckedChangeListener(
                LayerCheckListener(this@LayerListAdapter, item, 1)
            )
            btnSettings.setOnClickListener(
                LayerActionListener(this@LayerListAdapter, item, 5)
            )

            // Error handling
            btnLayerErrors.visibility = View.GONE
            // The errors button starts hidden so a recycled row cannot keep another layer's
            // button. Only external layers whose overlay holds items show it, and their subtitle
            // is wrapped in the error format string.
            if (item.external) {
                // layerManager.layers must be a LayerTileProvider or the cast throws. findLayer
                // can return null when the map has no overlay for this layerId.
                val overlay = (map.layerManager.layers as LayerTileProvider).findLayer(item.layerId)

                if (overlay != null && overlay.items.isNotEmpty()) {
                    btnLayerErrors.visibility = View.VISIBLE
                    btnLayerErrors.setOnClickListener(
                        LayerActionListener(this@LayerListAdapter, item, 6)
                    )
                    lblSubtitle.text =
                        context.getString(
                            R.string.error_layer_name,
                            lblSubtitle.text
                        )
                }
            }

            isBinding = false

            // Both states are applied on every bind because a recycled card may still carry the
            // other state.
            if (visibleItems[position].layerId == selectedName) {

                holder.cardView.apply {
                    // The selected row gets a rounded, slightly raised card with the selected
                    // background; unselected rows are flat and transparent.
                    radius = this@LayerListAdapter.context.resources.getDimension(R.dimen.row_item_radius)
                    cardElevation = 1f
                    setCardBackgroundColor(
                        ContextCompat.getColor(this@LayerListAdapter.context, R.color.selected_item_bg)
                    )
                }

                binding.layerOptions.visibility = View.VISIBLE

            } else {

                holder.cardView.apply {
                    radius = 0f
                    cardElevation = 0f
                    setCardBackgroundColor(Color.TRANSPARENT)
                }

                binding.layerOptions.visibility = View.GONE
            }
        }

        // The card is the row's root and is also the view handed back later as convertView for
        // recycling.
        return holder.cardView
    }
}
