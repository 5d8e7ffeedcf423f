/*
 * Shows or hides the options panel of the attribute editor sheet each time the type spinner's
 * selection changes.
 */
package app.attributes

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import app.db.AttributeType
import app.ui.binding.AttributeEditorSheetBinding

class DataTypeSpinnerListener(
    val binding: AttributeEditorSheetBinding, val mode: Int = 1,
): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Mode 0 decides from the selected AttributeType: Options or Checklist shows the panel,
        // and any other type hides it. Other modes, including the default 1, decide by position
        // alone and show the panel only for the third entry, at position 2.
        when (mode) {
            0 -> {
                val adapter = (binding.spnAttrType as Spinner).adapter
                val type = adapter.getItem(position) as AttributeType
                (binding.optionsView as ConstraintLayout).visibility = if(type == AttributeType.Options || type==AttributeType.Checklist){
                    View.VISIBLE
                } else View.GONE
            }
            else -> {
                if(position==2){
                    (binding.optionsView as ConstraintLayout).visibility = View.VISIBLE
                }else{
                    (binding.optionsView as ConstraintLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Leaves the panel's visibility as it is.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        return
    }
}
