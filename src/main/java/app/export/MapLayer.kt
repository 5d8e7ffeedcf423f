/*
 * Pairs a feature layer with its attribute fields and built features.
 */
package app.export

import app.data.model.AttributeField
import app.data.model.FeatureLayer

data class MapLayer (
    val layer: FeatureLayer,
    var attributeFields: ArrayList<AttributeField>,
    val features: ArrayList<MapFeature>
)
