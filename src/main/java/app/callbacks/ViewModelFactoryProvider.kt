package app.callbacks

import np.com.softwel.swmaps.MainActivity

/** Provides the default [androidx.lifecycle.ViewModelProvider.Factory] for [MainActivity]. */
class ViewModelFactoryProvider(private val activity: MainActivity) : () -> Any {

    /**
     * The factory is read from the activity on each call, not captured at construction.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
