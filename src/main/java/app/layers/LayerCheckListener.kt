/*
 * Handles checkbox changes for two adapters, chosen by kind. Kind 0 expects a GpkgLayerAdapter and
 * a LayerTableStyles, and sets the table's enabled flag unless the adapter is binding a row. Any
 * other kind expects a LayerListAdapter and a LayerRef. In that case, when the new state differs
 * from the referenced layer's active flag, it updates the flag in memory and in the project
 * database. It then has the adapter's change listener refresh the layer list and the view model's
 * layer manager.
 */
package app.layers

import android.content.ContentValues
import android.widget.BaseAdapter
import android.widget.CompoundButton
import app.callbacks.LoadingDialogs
import app.layers3.LayerRef
import app.overlay.LayerTableStyles

class LayerCheckListener(

    val adapter: BaseAdapter,

    val item: Any,
    val kind: Int

) : CompoundButton.OnCheckedChangeListener {

    /**
     * b is the checkbox's new checked state.
     */
    override fun onCheckedChanged(button: CompoundButton, b: Boolean) {

        when (kind) {

            0 -> {

                val gpkgAdapter = adapter as GpkgLayerAdapter

                val table = item as LayerTableStyles

                if (!gpkgAdapter.suppressCallbacks) {
                    table.enabled = (b)
                }
            }

            else -> {

                val layerListAdapter = adapter as LayerListAdapter

                val ref = item as LayerRef

                val featureLayer = ref.featureLayer

                val externalLayer = ref.externalLayer

                // This flag chooses which of the two layer references is used, and that one must
                // be non-null, or the !! throws.
                val externalLayerMode = ref.external

                // ignore changes made while the list is being bound
                if (layerListAdapter.isBinding) return

                // Without a change listener, nothing is saved and nothing is refreshed.
                val changeListener = layerListAdapter.changeListener ?: return

                val _activeState =
                    if (externalLayerMode) externalLayer!!.active
                    else
                        featureLayer!!.active

                val activeState = if (_activeState) 1 else 0

                // For example, if the layer is active (1) and the box is unchecked (b false, 0),
                // the values differ, so active becomes false and 0 is written to the layer's row,
                // matched by uuid.
                if (activeState != (if (b) 1 else 0)) {

                    if (externalLayerMode) {

                        if (externalLayer!!.active != b) {

                            externalLayer.active = b

                            val vals = ContentValues()

                            vals.put("active", if (b) 1 else 0)

                            val db = LoadingDialogs.openProject.value!!

                            db.updateByUuid("external_layers", vals, arrayOf(externalLayer.uuid))

                        }

                    } else {

                        if (featureLayer!!.active != b) {

                            featureLayer.active = b

                            val vals = ContentValues()

                            vals.put("active", if (b) 1 else 0)

                            val db = LoadingDialogs.openProject.value!!

                            db.updateByUuid("feature_layers", vals, arrayOf(featureLayer.uuid))

                        }

                    }
                }

                // This refresh runs even when nothing changed.
                changeListener.refreshLayerList()

                val model = changeListener.viewModel

                model.layerManager.refresh()

            }

        }

    }
}
