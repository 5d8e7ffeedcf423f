/*
 * Both camera callbacks build a MapCameraPosition from the current camera and pass it to
 * applyPosition on every event. They post to zoom only when the position differs from the last one
 * seen, so a run of identical positions posts once. Taps on the map and on markers both reach
 * handleTap as a coordinate. All three drag callbacks forward MEASURE-tagged markers to
 * onMarkerDragEnd, so the measure controller sees every step of a drag.
 */
package app.map4

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Forwards Google Map camera, click and marker-drag events to the map view model.
 */
class MapEventListener(private val mapModel: MapViewModel) :
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMarkerDragListener {

    /**
     * Shared by both camera callbacks. It is null until the first event, so that event always
     * posts.
     */
    private var lastCamera: MapCameraPosition? = null
    override fun onCameraMove() {
        val mapView = mapModel.googleMap ?: return
        val position = mapView.cameraPosition
        val cameraState = MapCameraPosition(position.target, position.zoom, position.bearing)
        mapModel.applyPosition(cameraState)
        if (cameraState != lastCamera) {
            this.lastCamera = cameraState
            mapModel.zoom.postValue(mapView.cameraPosition.bearing)
        }
    }

    /**
     * reason is not read, so a move started by a gesture, by animation or by code is handled the
     * same way.
     */
    override fun onCameraMoveStarted(reason: Int) {
        val googleMap = mapModel.googleMap ?: return
        val mapPosition = googleMap.cameraPosition
        val cameraState = MapCameraPosition(mapPosition.target, mapPosition.zoom, mapPosition.bearing)
        mapModel.applyPosition(cameraState)
        if (cameraState != lastCamera) {
            this.lastCamera = cameraState
            mapModel.zoom.postValue(googleMap.cameraPosition.bearing)
        }
    }

    override fun onMapClick(mapCoordinates: LatLng) {
        mapModel.handleTap(mapCoordinates)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        mapModel.handleTap(marker.position)
        // Returning true consumes the click, so the map skips its default marker behaviour of
        // showing an info window and centring on the marker.
        return true
    }

    override fun onMarkerDrag(marker: Marker) {
        // An untagged marker gives "null" from toString(), so it never matches and is ignored.
        if (marker.tag.toString().contains("MEASURE")) {
            mapModel.measureController.onMarkerDragEnd(marker)
        }
    }

    override fun onMarkerDragEnd(marker: Marker) {
        if (marker.tag.toString().contains("MEASURE")) {
            mapModel.measureController.onMarkerDragEnd(marker)
        }
    }

    override fun onMarkerDragStart(marker: Marker) {
        if (marker.tag.toString().contains("MEASURE")) {
            mapModel.measureController.onMarkerDragEnd(marker)
        }
    }
}
