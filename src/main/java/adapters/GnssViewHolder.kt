/*
 * Holds a row's binding and exposes its primary view as a CardView.
 */
package adapters

import androidx.cardview.widget.CardView
import app.net.call.FeatureBinding

class GnssViewHolder(val binding: FeatureBinding) {
    val root = binding.primary as CardView
}
