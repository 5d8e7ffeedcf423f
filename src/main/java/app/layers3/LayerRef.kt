/*
 * Points at one of two layer kinds, with the external flag choosing which field is read. layerId
 * and zIndex read through to that layer, and setting zIndex also writes z_index to the matching
 * project table row by uuid. Equality and hashing rest only on layerId.
 */
package app.layers3

import android.content.ContentValues
import app.callbacks.LoadingDialogs
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer

/**
 * Lightweight reference to either an ExternalLayer or FeatureLayer.
 */
class LayerRef {
    /**
     * The layer field chosen by this flag has to be non-null; layerId, zIndex and equals throw
     * otherwise.
     */
    var external = false
    var externalLayer: ExternalLayer? = null
    var featureLayer: FeatureLayer? = null
    val layerId: String
        get() =
            if (external) externalLayer!!.uuid else featureLayer!!.uuid

    var zIndex: Int
        get() =
            if (external) externalLayer!!.zIndex else featureLayer!!.zIndex

        set(value) {
            // Only a changed value is written, to external_layers or feature_layers. This needs a
            // project open in openProject.
            if (zIndex != value) {
                if (external) {
                    val e = externalLayer!!
                    if (e.zIndex == value) return
                    e.zIndex = value
                    val values = ContentValues()
                    values.put("z_index", value)
                    // Needs a database in openProject; a null value throws here.
                    LoadingDialogs.openProject.value!!.updateByUuid("external_layers", values, arrayOf(e.uuid))
                } else {
                    val p = featureLayer!!
                    if (p.zIndex == value) return
                    p.zIndex = value
                    val values = ContentValues()
                    values.put("z_index", value)
                    LoadingDialogs.openProject.value!!.updateByUuid("feature_layers", values, arrayOf(p.uuid))
                }
            }
        }

    /**
     * Two refs with the same uuid are equal even if they point to different layer kinds.
     */
    override fun equals(o: Any?): Boolean {
        return if (o is LayerRef) return layerId == o.layerId else false
    }

    override fun hashCode(): Int {
        return layerId.hashCode()
    }
}
