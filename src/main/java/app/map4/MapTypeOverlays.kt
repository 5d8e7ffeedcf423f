/*
 * Applies a MapType to a MapViewModel. The OSM tile overlay is attached only for OSM and removed
 * for every other type, and the Google map then gets the matching map type, so the two base map
 * sources never show together.
 */
package app.map4

import com.google.android.gms.maps.GoogleMap

/**
 * Shows this background map: the Google map type, and the OpenStreetMap tile overlay only for
 * OSM. The drawing view draws the OSM tiles itself when the type is OSM.
 */
fun MapType.attachOverlays(map: MapViewModel) {
    val googleMap = map.googleMap
    if (this == MapType.OSM) {
        map.osmLayer.setVisible(true)
        map.osmLayer.attachToMap(googleMap)
    } else {
        map.osmLayer.removeOverlay()
    }
    // Skipped when no Google map exists yet. NONE and OSM both fall to MAP_TYPE_NONE, so no Google
    // tiles draw under the OSM overlay.
    googleMap?.mapType = when (this) {
        MapType.GOOGLE_MAP -> GoogleMap.MAP_TYPE_NORMAL
        MapType.GOOGLE_TERRAIN -> GoogleMap.MAP_TYPE_TERRAIN
        MapType.GOOGLE_SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
        MapType.GOOGLE_HYBRID -> GoogleMap.MAP_TYPE_HYBRID
        else -> GoogleMap.MAP_TYPE_NONE
    }
}
