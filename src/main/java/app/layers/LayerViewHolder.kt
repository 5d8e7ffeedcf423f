/*
 * Holds a row binding and exposes its root as a CardView.
 */
package app.layers

import androidx.cardview.widget.CardView
import app.ui.binding.NtripConnectionBinding

class LayerViewHolder(
    val binding: NtripConnectionBinding
) {
    val cardView: CardView = binding.root as CardView
}
