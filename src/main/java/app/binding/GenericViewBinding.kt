/*
 * Holds a root view plus three children, so callers can reach them without repeated lookups.
 */
package app.binding

import android.view.View
import androidx.viewbinding.ViewBinding

/**
 * A root with three child views, kept in the order the sheet passes them; kind names the layout
 * (9: sheet_open_project with close button, create button and project list).
 */
class GenericViewBinding(
    private val rootView: View,
    val firstChild: View,
    val secondChild: View,
    val thirdChild: View,
    val kind: Int,
) : ViewBinding {
    /**
     * The host shows this view and reaches the children through the fields.
     */
    override fun getRoot(): View = rootView
}
