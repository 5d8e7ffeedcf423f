/*
 * Reacts to a sidebar checkbox by saving the checked state under a preference key chosen by mode
 * and applying it to the map: tracks for mode 0, photos for mode 1 and the debug overlay for any
 * other mode.
 */
package app.welvilix

import android.widget.CompoundButton
import app.context.ProjectHelper
import app.feature.LayerTileProvider

class LayerVisibilityListener(
    private val owner: LayersSidebarFragment,
    private val mode: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val viewModel = owner.viewModel
                // apply() updates the preferences in memory at once and writes them to disk in the
                // background.
                ProjectHelper.getPreferences().edit().putBoolean("MAP_TRACKS_VISIBLE", isChecked).apply()
                // The cast throws ClassCastException unless the layer manager's layers object is a
                // LayerTileProvider, and the provider is notified only after visibility is set.
                val provider = viewModel.layerManager.layers as LayerTileProvider
                provider.mapRenderer.setVisible(isChecked)
                provider.notifyLayersChanged()
            }
            1 -> {
                val viewModel = owner.viewModel
                ProjectHelper.getPreferences().edit().putBoolean("MAP_PHOTOS_VISIBLE", isChecked).apply()
                val provider = viewModel.layerManager.layers as LayerTileProvider
                provider.grid.setVisible(isChecked)
                provider.notifyLayersChanged()
            }
            else -> {
                val viewModel = owner.viewModel
                ProjectHelper.getPreferences().edit().putBoolean("MAP_DEBUG_VISIBLE", isChecked).apply()
                // No layer is notified here: a redraw is only flagged, and nothing happens when
                // there is no drawing view.
                viewModel.getDrawingView()?.redrawPending = true
            }
        }
    }
}
