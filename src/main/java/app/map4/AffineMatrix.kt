package app.map4

import app.db.ProjectDatabase

/**
 * Observer callback: kind 0 attaches a new background map and redraws the drawing view; any other
 * kind reloads the layers when the project changes.
 */
class AffineMatrix(private val mapModel: MapViewModel, private val kind: Int) :
    Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (kind) {
            // Kind 0 expects a MapType; any other result type throws ClassCastException.
            0 -> {
                (result as MapType).attachOverlays(mapModel)
                mapModel.getDrawingView()?.let { it.redraw() }
            }

            else -> {
                val projectDatabase = result as ProjectDatabase?
                if (projectDatabase?.projectName != mapModel.loadedProjectName) {
                    mapModel.loadLayers(projectDatabase)
                }
                // Stores the name, or an empty string when there is no database, so a repeat
                // notice for the same project skips the reload.
                mapModel.loadedProjectName = projectDatabase?.projectName ?: ""
            }
        }
    }
}
