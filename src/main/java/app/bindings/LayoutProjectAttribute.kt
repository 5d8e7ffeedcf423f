/*
 * Groups the root and widgets of one attribute row, so the fragment can fill the label, validation
 * text, value box, spinner and settings button without looking them up again.
 */
package app.bindings

import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.viewbinding.ViewBinding

/**
 * Views of one row_item_project_attribute row, bound by ProjectAttributesFragment.addAttributeRow.
 */
class LayoutProjectAttribute(
    private val rootView: LinearLayout,
    val btnAttrSettings: ImageButton,
    val lblAttributeName: TextView,
    val lblValidation: TextView,
    val spnAttrValue: Spinner,
    val txtAttributeValue: EditText,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView
}
