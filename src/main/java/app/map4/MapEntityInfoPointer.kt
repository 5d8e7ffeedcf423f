package app.map4

import android.graphics.Bitmap
import app.geo2.GeoBounds
import com.google.android.gms.maps.model.LatLng

/**
 * Every property has a default, so an empty pointer can be built and filled in later. Only icon
 * and distance are fixed at construction.
 */
data class MapEntityInfoPointer(
    var label: String = "",
    var entityType: EntityType = EntityType.PointFeature,
    var featureId: String = "",
    var vertexId: String = "",
    var seq: Int = 0,
    var layerId: String = "",
    var extLayerTableName: String = "",
    val icon: Bitmap? = null,
    val distance: Double = 0.0,
    var position: LatLng = LatLng(0.0, 0.0),
    var elevation: Double = 0.0,
    var boundingBox: GeoBounds = GeoBounds()
)
