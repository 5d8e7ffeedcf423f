/*
 * Pairs a KML layer with its ID as an Overlay whose items are the mutable features list, returned
 * as is.
 */
package app.kml

import app.feature.Overlay
import com.google.maps.android.data.kml.KmlLayer

class KmlLayerEntry(val layerId: String, val layer: KmlLayer) : Overlay {
    val features = ArrayList<Any>()

    override fun getItems(): ArrayList<Any> {
        return features
    }

    override fun getName(): String {
        throw NullPointerException()
    }
}
