/*
 * Matches a DrawableOverlay whose name equals the target layer's uuid; both branches of kind give
 * the same result, and input that is not an overlay throws ClassCastException.
 */
package app.feature

import app.data.model.FeatureLayer

class KeyFilter(
    private val target: FeatureLayer,
    private val kind: Int
) : Function1<Any?, Boolean> {

    override fun invoke(p1: Any?): Boolean {
        val overlay = p1 as DrawableOverlay

        when (kind) {
            0 -> {
                return overlay.name == target.uuid
            }
            else -> {
                return overlay.name == target.uuid
            }
        }
    }
}
