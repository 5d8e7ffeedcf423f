package app.callbacks

import np.com.softwel.swmaps.MainActivity

/**
 * Starts a MainActivity coroutine.
 *
 *   variant 0 — calls [MainActivity.startupSequence]
 *   variant 1 — calls [MainActivity.startupSequence]
 *   variant 2 — reloads the map's layers of the open project
 */
class ActivityStartCoroutine(private val activity: MainActivity, private val variant: Int) {

    suspend fun run() {
        // Variants 0 and 1 both run startupSequence; any other value reloads the map layers.
        when (variant) {
            0 -> MainActivity.startupSequence(activity)
            1 -> MainActivity.startupSequence(activity)
            else -> activity.mapViewModel.loadLayers(LoadingDialogs.openProject.value)
        }
    }
}
