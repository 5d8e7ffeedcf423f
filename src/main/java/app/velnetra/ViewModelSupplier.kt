/*
 * Supplies the activity's ViewModelStore for kind 0 and its default ViewModel factory otherwise,
 * so the sheet's view model belongs to the hosting activity.
 */
package app.velnetra

class ViewModelSupplier(val owner: StakeoutSheet, val kind: Int) : Function0<Any> {
    override fun invoke(): Any {
        when(kind){
        0 -> {
            val activity = owner.requireActivity()
            val viewModelStore = activity.viewModelStore
            return viewModelStore
        }
        else -> {
            val activity = owner.requireActivity()
            val factory = activity.defaultViewModelProviderFactory
            return factory
        }
    }
    }
}
