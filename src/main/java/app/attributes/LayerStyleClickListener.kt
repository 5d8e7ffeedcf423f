/*
 * Handles the clicks in the layer style dialog, with the action number chosen at construction
 * deciding which branch runs. Actions 2 to 4 edit the list of per-value styles held by the
 * fragment's style adapter. Action 3 builds one style for each distinct value of the chosen field,
 * read from the table's style buffer. Any other action copies the label and field choices into the
 * base style and every value style. It then replaces the stored styles for this layer and table in
 * one transaction, and refreshes the map layer once the save succeeds.
 */
package app.attributes

import android.view.View
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.feature.LayerTileProvider
import app.geo.GeoUtils
import app.icons.StyleIconRenderer
import app.map.MultiRoleHandler
import app.map4.ExtAttributeField
import app.overlay.GeomOverlay
import kotlin.random.Random
import np.com.softwel.swmaps.R

class LayerStyleClickListener(private val fragment: LayerStyleFragment, private val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> fragment.dismiss()
            1 -> {
                // If the binding is null this does nothing.
                fragment.binding?.let { b ->
                    val layerStyleFragment =
                        GeoUtils.createLayerFragment(fragment.geomType, fragment.layerStyle!!, MultiRoleHandler(17, fragment, b))
                    layerStyleFragment.show(fragment.parentFragmentManager, layerStyleFragment.tag)
                }
            }
            2 -> {
                // new style
                val renderer = StyleIconRenderer()
                renderer.geomType = fragment.geomType
                fragment.styleAdapter.items.add(renderer)
                fragment.styleAdapter.notifyDataSetChanged()
            }
            3 -> {
                // one style per distinct value of the chosen field
                fragment.binding?.let { b ->
                    // get current field
                    val index = b.spnField.selectedItemPosition
                    // A negative position means no field is selected, so no styles are generated.
                    if (index >= 0) {
                        // A null item becomes an empty name, which matches no column unless a
                        // column is named that way.
                        val field = fragment.fieldAdapter.getItem(index) ?: ""

                        // distinct values of the field
                        val layer = (fragment.viewModel.layerManager.layers as LayerTileProvider).layers.firstOrNull {
                            it.name == fragment.layerId
                        } as? GeomOverlay
                        val table = layer?.tables?.firstOrNull {
                            it.tableName == fragment.tableName
                        }

                        val buffer = table?.styleBuffer
                        if (buffer != null) {
                            // get index from buffer
                            @Suppress("UNCHECKED_CAST")
                            val colIndex = (buffer.primary as ArrayList<ExtAttributeField>).indexOfFirst { col ->
                                col.name == field
                            }
                            val values = ArrayList<Any>()
                            // If the field is not among the columns, values stays empty and no
                            // style is added, but the adapter is still notified.
                            if (colIndex >= 0) {
                                (buffer.secondary as ArrayList<*>).forEach { row ->
                                    @Suppress("UNCHECKED_CAST") val ds = row as ArrayList<Any>
                                    values.add(ds[colIndex])
                                }
                            }

                            // Values go through their strings, so they are deduplicated and sorted
                            // as text: [9, "a", 10, 9] becomes ["10", "9", "a"].
                            val sorted = values.map {
                                it.toString()
                            }.toSet().sorted()

                            // The base style's stroke width is used when it exists, otherwise a
                            // random width from 1 to 7.
                            val width = fragment.layerStyle?.strokeWidth ?: Random.nextInt(1, 8)

                            sorted.forEach {
                                // does exist?
                                val layerMapTile = fragment.styleAdapter.items.any { rendered ->
                                    (rendered as StyleIconRenderer).secondaryText == it
                                }
                                if (!layerMapTile) {
                                    val renderer = StyleIconRenderer()
                                    renderer.geomType = fragment.geomType
                                    // A width of 0 leaves the renderer's own default stroke width
                                    // in place.
                                    if (width != 0) {
                                        renderer.strokeWidth = width
                                    }
                                    renderer.secondaryText = it
                                    fragment.styleAdapter.items.add(renderer)
                                }
                            }

                            fragment.styleAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            4 -> {
                fragment.styleAdapter.items.clear()
                fragment.styleAdapter.notifyDataSetChanged()
            }
            else -> {
                fragment.binding?.let { b ->
                    val project = LoadingDialogs.openProject.value!!

                    // move label field into style
                    val labelIndex = b.spnLabelField.selectedItemPosition
                    if (labelIndex >= 0) {
                        // A null item from the label adapter is stored as an empty label.
                        fragment.layerStyle!!.detailText = fragment.labelFieldAdapter.getItem(labelIndex) ?: ""
                    }

                    val field = if (b.spnField.selectedItemPosition >= 0) {
                        fragment.fieldAdapter.getItem(b.spnField.selectedItemPosition) ?: ""
                    } else {
                        ""
                    }

                    fragment.layerStyle!!.apply {
                        // The "no label" entry is stored as an empty detail text rather than as
                        // its display string.
                        if (detailText == fragment.getString(R.string.no_label)) {
                            detailText = ""
                        }
                        // The base style loses its label field, because the chosen field is copied
                        // below into each value style's labelText.
                        labelText = ""
                    }

                    // move field into each value style
                    fragment.styleAdapter.items.forEach {
                        (it as StyleIconRenderer).apply {
                            detailText = fragment.layerStyle!!.detailText
                            labelText = field
                        }
                    }

                    // The old rows are deleted before the new ones are saved, so both must happen
                    // in the same transaction for a failure to leave the old styles alone.
                    project.beginTransaction()
                    try {
                        // delete old layer style
                        project.delete("layer_style", "layer_id = ? AND table_name = ?", arrayOf(fragment.layerId, fragment.tableName))
                        fragment.layerStyle!!.buildStyle(fragment.layerId, fragment.tableName).save(project)
                        // Value styles are saved only when the style mode spinner is at position
                        // 1; otherwise only the base style is written.
                        if (b.spnStyleMode.selectedItemPosition == 1) {
                            // field styles are also to be saved
                            fragment.styleAdapter.items.forEach {
                                (it as StyleIconRenderer).buildStyle(fragment.layerId, fragment.tableName).save(project)
                            }
                        }
                        project.setTransactionSuccessful()
                        fragment.callback.invoke()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(fragment.context, fragment.getString(R.string.failed_to_save_layer_style), Toast.LENGTH_SHORT).show()
                        return
                    } finally {
                        project.endTransaction()
                    }
                    // The layer is refreshed, and the dialog dismissed, only after a successful
                    // save.
                    fragment.viewModel.layerManager.refreshLayer(fragment.layerId)

                    Toast.makeText(fragment.context, fragment.getString(R.string.layer_style_saved), Toast.LENGTH_SHORT).show()
                    fragment.dismiss()
                } ?: run {
                    Toast.makeText(fragment.context, fragment.getString(R.string.failed_to_save_layer_style), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
