/*
 * A single-method interface, so a Kotlin lambda can serve as the listener.
 */
package app.layers2

import app.data.model.FeatureLayer

/**
 * Told when AddFeatureLayerDialog has saved a new feature layer.
 */
fun interface LayerEventListener {
    fun onLayerAdded(layer: FeatureLayer)
}
