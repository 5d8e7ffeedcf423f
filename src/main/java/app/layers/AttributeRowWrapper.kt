/*
 * Pairs a CardItemBinding with its root cast to ConstraintLayout. The cast throws if the root is
 * another type.
 */
package app.layers

import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.binding.CardItemBinding

class AttributeRowWrapper(val binding: CardItemBinding) {
    val root: ConstraintLayout = binding.root as ConstraintLayout
}
