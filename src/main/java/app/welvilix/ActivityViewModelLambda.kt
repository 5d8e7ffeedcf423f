/*
 * Supplies, from the owning fragment's host activity, its ViewModelStore when mode is 0 and its
 * default ViewModel factory for any other mode.
 */
package app.welvilix

class ActivityViewModelLambda(
    private val owner: LayersSidebarFragment,
    private val mode: Int
) : () -> Any {

    override fun invoke(): Any {
        return when (mode) {
            0 -> {
                owner.requireActivity().viewModelStore
            }
            else -> {
                owner.requireActivity().defaultViewModelProviderFactory
            }
        }
    }
}
