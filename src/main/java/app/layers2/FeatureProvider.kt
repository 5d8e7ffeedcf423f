package app.layers2

import app.icons.StyleIconRenderer

/**
 * Receives the style confirmed in LayerStyleDialog.
 */
fun interface FeatureProvider {
    fun applyStyle(style: StyleIconRenderer)
}
