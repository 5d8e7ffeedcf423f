package app.maputil

import app.geo.GeoUtils
import app.geo2.GeoBounds
import com.google.android.gms.maps.model.LatLngBounds

/** The same rectangle in web-mercator metres, the units GeoBounds and MapViewModel.zoomToBounds use. */
fun LatLngBounds.toGeoBounds(): GeoBounds =
    GeoBounds(GeoUtils.latLngToMercator(southwest), GeoUtils.latLngToMercator(northeast))
