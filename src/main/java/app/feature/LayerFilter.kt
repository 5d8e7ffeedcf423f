/*
 * Matches entries that belong to the target layer by uuid: kinds 0 and 1 compare a
 * DrawableOverlay's name, and any other kind compares a KmlLayerEntry's layerId.
 */
package app.feature

import app.kml.KmlLayerEntry
import app.data.model.ExternalLayer

class LayerFilter(private val target: ExternalLayer,
    private val kind: Int
) : Function1<Any, Boolean> {

    override fun invoke(p1: Any): Boolean {
        when (kind) {
            0, 1 -> {
                return (p1 as DrawableOverlay).name == target.uuid
            }
            else -> {
                return (p1 as KmlLayerEntry).layerId == target.uuid
            }
        }
    }

}
