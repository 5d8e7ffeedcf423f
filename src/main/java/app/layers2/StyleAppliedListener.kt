/*
 * Because this is a fun interface, a lambda can receive the style directly.
 */
package app.layers2

import app.icons.StyleIconRenderer

/**
 * Receives the style confirmed in LayerStyleDialog.
 */
fun interface StyleAppliedListener {
    fun applyStyle(style: StyleIconRenderer)
}
