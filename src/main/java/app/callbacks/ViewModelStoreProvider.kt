package app.callbacks

import np.com.softwel.swmaps.MainActivity

/**
 * Provides ViewModel infrastructure objects for [MainActivity].
 *
 *   variant 0 — returns the activity's [androidx.lifecycle.ViewModelStore].
 *   variant 1 — returns the activity's default [androidx.lifecycle.viewmodel.CreationExtras].
 */
class ViewModelStoreProvider(private val activity: MainActivity, private val variant: Int) : () -> Any {

    /**
     * Any variant other than 0 returns the creation extras; both values are read from the activity
     * on each call.
     */
    override fun invoke() = when (variant) {
        0    -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
