package app.map

/**
 * Kind 0 returns the host activity's ViewModelStore, and any other kind returns its default
 * factory. Both throw if the fragment is not attached.
 */
class ActivityProviderLambda :
    () -> Any? {

    val kind: Int
    val fragment: TrackInfoFragment

    constructor(
        fragment: TrackInfoFragment,
        kind: Int
    ) {
        this.kind = kind
        this.fragment = fragment
    }

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                fragment.requireActivity()
                    .viewModelStore
            }
            else -> {
                fragment.requireActivity()
                    .defaultViewModelProviderFactory
            }
        }
    }
}
