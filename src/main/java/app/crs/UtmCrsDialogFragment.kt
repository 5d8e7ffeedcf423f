/*
 * Shows a non-cancelable dialog for picking a UTM zone from a spinner. Zone labels are built once
 * per fragment instance. onCreateDialog inflates the layout, checks the required views and keeps
 * the root and spinner in a MultiRoleHandler. Once the dialog is shown, it fills the spinner and
 * attaches a UtmClickListener to each button; that listener turns the selected position into an
 * EPSG code.
 */
package app.crs

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.map.MultiRoleHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DecimalFormat
import np.com.softwel.swmaps.R

class UtmCrsDialogFragment : DialogFragment() {
    lateinit var binding: MultiRoleHandler
    lateinit var dlg: AlertDialog

    /**
     * Holds 120 labels, north then south for each zone from 1 to 60: UTM-01N, UTM-01S, UTM-02N and
     * so on. UtmClickListener depends on this order.
     */
    val zoneNames = ArrayList<String>()

    init {
        // Pads zone numbers to two digits, so zone 7 prints as 07.
        val formatter = DecimalFormat("00")

        for (i in 1..60) {
            zoneNames.add("UTM-${formatter.format(i)}N")
            zoneNames.add("UTM-${formatter.format(i)}S")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_utm_crs, null, false)

        // id of the first required child view that is missing
        var missingId = R.id.spnZone
        val spinner = ViewBindings.findChildViewById<Spinner>(contentView, R.id.spnZone)
        if (spinner != null) {
            missingId = R.id.textView19
            // textView19 is only checked for presence and is not kept.
            if (ViewBindings.findChildViewById<TextView>(contentView, R.id.textView19) != null) {
                binding = MultiRoleHandler(
                    11,
                    target = contentView as LinearLayout,
                    store = spinner
                )

                dialogBuilder.setTitle(R.string.utm_crs)
                dialogBuilder.setView(binding.target as LinearLayout)
                dialogBuilder.setPositiveButton(getString(R.string.apply), null)
                dialogBuilder.setNegativeButton(getString(R.string.cancel), null)

                dlg =  dialogBuilder.create()
                dlg.setCancelable(false)
                dlg.setCanceledOnTouchOutside(false)
                // DialogFragment applies its own isCancelable to the dialog, so the fragment flag
                // has to be false as well as the dialog's.
                this.isCancelable = false
                // The buttons exist only after the dialog is shown. Replacing their click
                // listeners means a click closes the dialog only when UtmClickListener calls
                // dismiss.
                dlg.setOnShowListener {
                    (binding.store as Spinner).adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        zoneNames
                    )

                    val applyButton = dlg.getButton(Dialog.BUTTON_POSITIVE)
                    val cancelButton = dlg.getButton(Dialog.BUTTON_NEGATIVE)

                    applyButton.setOnClickListener(UtmClickListener(owner = this, actionId = 0))
                    cancelButton.setOnClickListener(UtmClickListener(owner = this, actionId = 1))
                }
                return dlg
            }
        }
        val resourceName = contentView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

}
