/*
 * Builds a non-cancelable input dialog for one track threshold from the TITLE, HINT and VALUE
 * arguments, and binds its switch and text field into binding. Button handling is attached once
 * the dialog is shown.
 */
package app.map

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.export.template.DialogShowListener
import app.gnss2.LayerManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.DecimalFormat
import np.com.softwel.swmaps.R

class TrackSettingDialogFragment : DialogFragment() {

    var listener: TrackSettingListener2? = null

    /**
     * Assigned in onCreateDialog. CheckChangeDispatcher reads binding.third through it, so any use
     * before the dialog is created throws.
     */
    lateinit var binding: LayerManager

    var title = ""
    var hint = ""
    var value = 0.0
    var hasValue = false
    val decimalFormat = DecimalFormat("0.0##")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Retrieve arguments
        requireArguments().apply {
            title = getString("TITLE", "")
            hint = getString("HINT", "")
            value = getDouble("VALUE")
            // 0.0 and Double.MAX_VALUE both count as no value, matching what TrackSettingListener
            // stores when a threshold is disabled. A missing VALUE reads as 0.0.
            hasValue = value != 0.0 && value != Double.MAX_VALUE
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(title)

        // Inflate the input layout and bind its views
        val view = layoutInflater.inflate(R.layout.dialog_track_setting_input, null, false)
        // missingId names the view whose lookup failed when the throw below runs.
        var missingId = R.id.swEnable
        run {
            val swEnable = ViewBindings.findChildViewById<SwitchMaterial>(view, R.id.swEnable) ?: return@run
            missingId = R.id.txtValue
            val txtValue = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtValue) ?: return@run
            missingId = R.id.txtValueLayout
            val txtValueLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtValueLayout) ?: return@run
            binding = LayerManager(view as LinearLayout, swEnable, txtValue, txtValueLayout, 6)

            builder.setView(binding.root)
            // Both buttons get a null listener here. DialogShowListener receives the dialog and
            // this fragment after the dialog is shown.
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel, null)

            val dialog = builder.create()

            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // DialogFragment applies its own isCancelable to the dialog, so setting only the
            // dialog would not hold.
            isCancelable = false
            dialog.setOnShowListener(DialogShowListener(dialog, this,1))


            return dialog
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }



}
