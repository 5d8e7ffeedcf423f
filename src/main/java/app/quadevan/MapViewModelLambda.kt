package app.quadevan

/**
 * Supplies the hosting activity's view-model store (kind 0) or its default
 * view-model factory (any other kind) for [PointInfoFragment].
 */
class MapViewModelLambda(private val fragment: PointInfoFragment, val kind: Int) : () -> Any {
    /**
     * Every call goes through requireActivity, so it throws while the fragment is not attached to
     * an activity.
     */
    override operator fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
