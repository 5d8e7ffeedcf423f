/*
 * Tells the layer manager its layers changed; kinds 0 to 3 do only that, while any other kind also
 * calls LoadingDialogs.hideLoading(5).
 */
package app.feature

import app.callbacks.LoadingDialogs
import kotlinx.coroutines.CoroutineScope

class SyncLambda(private val manager: LayerTileProvider, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0, 1, 2, 3 -> manager.notifyLayersChanged()
            else -> {
                manager.notifyLayersChanged()
                LoadingDialogs.hideLoading(5)
            }
        }
    }
}
