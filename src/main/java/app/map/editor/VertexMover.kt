/*
 * Holds the move tool's two markers and its selection for one editor.
 */
package app.map.editor

import app.map4.MapEntityInfoPointer
import app.markers.MarkerHolder

/**
 * State of the move-point tool: the point picked for moving, a marker at its old position and one
 * at the map centre, where the point goes when the move is committed.
 */
class VertexMover(val editor: MapEditController) {
    val start = MarkerHolder(true)
    val end = MarkerHolder(false)
    var selectedPoint: MapEntityInfoPointer? = null

    fun clearMarkers() {
        start.clearMarker()
        end.clearMarker()
        // Clearing the selection as well means the next move must pick a point again.
        selectedPoint = null
    }
}
