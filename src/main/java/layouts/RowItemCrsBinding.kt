/*
 * Holds one row's views for direct access. layoutVariant is stored as given and never read by the
 * binding itself.
 */
package layouts

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding

/** The views of row_item_crs, one saved coordinate system in the CRS list. */
class RowItemCrsBinding(
    private val rootView: ConstraintLayout,
    val btnDelete: ImageButton,
    val btnEdit: ImageButton,
    val lblTitle: TextView,
    val layoutVariant: Int
) : ViewBinding {
    /**
     * Exposes the private rootView as a plain View.
     */
    override fun getRoot(): View = rootView
}
