/*
 * Holds a row's CardItemBinding together with its root cast to ConstraintLayout, so the row can be
 * reused.
 */
package app.layers

import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.binding.CardItemBinding

class AttributeRowHolder(val binding: CardItemBinding) {
    val root: ConstraintLayout = binding.root as ConstraintLayout
}
