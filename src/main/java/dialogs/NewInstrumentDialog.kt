/*
 * Builds the dialog for entering a new GNSS instrument: it inflates a layout, looks up each
 * required view by ID, and packs them into a TextInputFormBinding that the save listener reads.
 * The dialog and fragment are both made non-cancelable, so only the buttons can close it. Button
 * handling is wired through the DialogShowListener imported from app.export.template once the
 * dialog shows. A companion helper checks whether command text is hexadecimal.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.export.template.DialogShowListener
import app.ui.binding.TextInputFormBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

class NewInstrumentDialog: DialogFragment() {
    lateinit var binding: TextInputFormBinding

    /**
     * Defaults to a no-op; InstrumentSaveListener calls it after storing the instrument and before
     * dismissing.
     */
    var onSaved: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_new_instrument_model, null, false)

        // reports the first required view the layout lacks
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup throws with the missing view's resource name, so a layout that lacks an ID
        // fails as soon as the dialog is created.
        val chkBle = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkBle) ?: throw missingView(R.id.chkBle)
        val chkBluetooth = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkBluetooth) ?: throw missingView(R.id.chkBluetooth)
        val chkHexCommands = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkHexCommands) ?: throw missingView(R.id.chkHexCommands)
        val chkUsb = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkUsb) ?: throw missingView(R.id.chkUsb)
        // These text views are only checked for presence and are not kept.
        ViewBindings.findChildViewById<TextView>(view, R.id.textView62) ?: throw missingView(R.id.textView62)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView63) ?: throw missingView(R.id.textView63)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView64) ?: throw missingView(R.id.textView64)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView65) ?: throw missingView(R.id.textView65)
        val txtCC = ViewBindings.findChildViewById<EditText>(view, R.id.txtCC) ?: throw missingView(R.id.txtCC)
        val txtDC = ViewBindings.findChildViewById<EditText>(view, R.id.txtDC) ?: throw missingView(R.id.txtDC)
        val txtName = ViewBindings.findChildViewById<EditText>(view, R.id.txtName) ?: throw missingView(R.id.txtName)

        // The root must be a LinearLayout or this cast throws. The argument order decides which
        // binding field each view lands in, and InstrumentSaveListener reads the views back by
        // those field names.
        binding = TextInputFormBinding(view as LinearLayout, chkBle, chkBluetooth, chkHexCommands, chkUsb, txtCC, txtDC, txtName, 1)

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.new_gnss_instrument)
            .setView(binding.root)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        // Cancel is disabled on both the dialog and the fragment, so neither back press nor an
        // outside tap closes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false) // disable tap outside to cancel
        setCancelable(false)

        // This is attached before the dialog is returned, so it fires on the first show.
        dialog.setOnShowListener(DialogShowListener(this, dialog))
        return dialog
    }

    companion object{
         /**
          * Spaces are removed and letters uppercased first, so "1a ff" becomes "1AFF" and passes,
          * "0x1A" fails on the X, and an empty string passes.
          */
         fun isHexString(value: String): Boolean {
            val clean = value.replace(" ", "").trim().uppercase()
            return clean.all { it.isDigit() || it in 'A'..'F' }
        }
    }


}
