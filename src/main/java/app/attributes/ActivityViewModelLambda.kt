/*
 * Gives back the hosting activity's view model store for action 0, or its default view model
 * provider factory for any other action.
 */
package app.attributes

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ActivityViewModelLambda(private val fragment: LayerStyleFragment, private val action: Int): Lambda<Any>(0),
    Function0<Any> {
    override fun invoke(): Any {
        return when (action){
            0 -> { fragment.requireActivity().viewModelStore }
            else -> { fragment.requireActivity().defaultViewModelProviderFactory }
        }
    }
}
