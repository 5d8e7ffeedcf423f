/*
 * Builds a non-cancelable Material dialog where the user types an EPSG code. onCreateDialog
 * inflates the layout, checks that its three required child views exist and wraps them in a
 * FeatureBinding. Once the dialog is shown, it attaches an EpsgTextWatcher to the code field and
 * an EpsgClickListener to each button. The watcher writes matchedCrs and the info label, and the
 * apply listener reads matchedCrs to set the project projection.
 */
package app.crs

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.net.call.FeatureBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import crs2.EpsgCrsName
import np.com.softwel.swmaps.R

class EpsgCrsDialogFragment : DialogFragment() {
    /**
     * Assigned only in onCreateDialog, and the watcher and listeners read it, so none of them may
     * run before the dialog is created.
     */
    lateinit var binding: FeatureBinding
    lateinit var dlg: AlertDialog

    /**
     * Null until the typed code matches an EpsgCrsName entry; rewritten on every edit.
     */
    var matchedCrs: EpsgCrsName? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_epsg_crs, null, false)

        // id of the first required child view that is missing
        var missingId = R.id.txtCrsInfo
        val txtCrsInfo = ViewBindings.findChildViewById<TextView>(contentView, R.id.txtCrsInfo)
        if (txtCrsInfo != null) {
            missingId = R.id.txtEpsgCode
            val txtEpsgCode = ViewBindings.findChildViewById<TextInputEditText>(contentView, R.id.txtEpsgCode)
            if (txtEpsgCode != null) {
                missingId = R.id.txtEpsgCodeLayout
                if (ViewBindings.findChildViewById<TextInputLayout>(contentView, R.id.txtEpsgCodeLayout) != null) {
                    // Later code reads the root back as primary, the info TextView as secondary
                    // and the code field as tertiary, and casts each one.
                    binding = FeatureBinding(
                        first = contentView as ConstraintLayout ,
                        second = txtCrsInfo,
                        third = txtEpsgCode,
                        2
                    )

                    dialogBuilder.setTitle(R.string.epsg_crs)
                    dialogBuilder.setView(binding.primary as ConstraintLayout)
                    // Null listeners here; the real handlers are attached in the show listener, so
                    // a click does not dismiss the dialog by default.
                    dialogBuilder.setPositiveButton(getString(R.string.apply), null)
                    dialogBuilder.setNegativeButton(getString(R.string.cancel), null)

                    dlg =  dialogBuilder.create()
                    dlg.setCancelable(false)
                    dlg.setCanceledOnTouchOutside(false)
                    this.isCancelable = false
                    dlg.setOnShowListener {
                        (binding.tertiary as TextInputEditText).addTextChangedListener(EpsgTextWatcher(this))

                        val applyButton = dlg.getButton(Dialog.BUTTON_POSITIVE)
                        val cancelButton = dlg.getButton(Dialog.BUTTON_NEGATIVE)

                        applyButton.setOnClickListener(EpsgClickListener(dialog = this, actionId = 0))
                        cancelButton.setOnClickListener(EpsgClickListener(dialog = this, actionId = 1))
                    }
                    return dlg
                }
            }
        }
        val resourceName = contentView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
