/*
 * Re-evaluates the typed EPSG code on each edit of the dialog's code field. It stores the matching
 * EpsgCrsName in the owner's matchedCrs and writes either the code and name or a not-found message
 * into the info label.
 */
package app.crs

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import crs2.EpsgCrsName
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import np.com.softwel.swmaps.R

class EpsgTextWatcher(val owner: EpsgCrsDialogFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val textInput = owner.binding.tertiary as TextInputEditText
        // Empty or non-numeric text, such as "32a", becomes 0 and is looked up as code 0.
        val epsgCode = textInput.text?.toString()?.toIntOrNull() ?: 0
        var projection: Projection? = null
        try {
            projection = ProjectionFactory.getProjection(epsgCode.toLong())
        }catch (ex:Exception){ex.printStackTrace() }
        val resolvedName = EpsgCrsName.entries.find { it.code == epsgCode }
        owner.matchedCrs = resolvedName
        // matchedCrs depends on the table lookup alone, while the found message also needs a
        // projection.
        if (resolvedName != null && projection != null) {
            val txtCrsInfo = owner.binding.secondary as TextView
            txtCrsInfo.text = owner.getString(R.string.crs_found_, "EPSG:$epsgCode\n${resolvedName.name}")
        } else {
            val txtCrsInfo = owner.binding.secondary as TextView
            txtCrsInfo.text = owner.getString(R.string.no_matching_projected_crs_found)
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
