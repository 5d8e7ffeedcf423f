/*
 * Supplies either the host activity's view-model store (kind 0) or its default view-model factory
 * (any other kind).
 */
package app.attributes

class ActivityProviderLambda(val fragment: LayerSettingsFragment, val kind: Int): ()->Any {
    override fun invoke(): Any {
        when(kind){
            0->{
                return fragment.requireActivity().viewModelStore
            }
            else->{
                return fragment.requireActivity().defaultViewModelProviderFactory
            }
        }
    }

}
