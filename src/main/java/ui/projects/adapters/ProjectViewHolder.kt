package ui.projects.adapters

import androidx.cardview.widget.CardView
import app.net.call.FeatureBinding

/**
 * view holder class that holds row of project
 */
class ProjectViewHolder(val binding: FeatureBinding){
    /**
     * The adapter and inflateHolder rely on this cast, so the row layout's root must be a
     * CardView.
     */
    val root = binding.primary as CardView
}
