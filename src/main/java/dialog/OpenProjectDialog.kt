/*
 * Shows a non-cancelable dialog with three choices: reopen the last project, open another one, or
 * create a new one. onCreateDialog inflates the layout, binds the buttons and wires each one to a
 * listener that receives the alert dialog. onDismiss finishes the host activity unless
 * LoadingDialogs.openProject holds a value.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.map.ButtonClickListener
import app.geo.GeoUtils
import app.callbacks.LoadingDialogs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

class OpenProjectDialog : DialogFragment() {

    /**
     * These are bound in onCreateDialog, and reading them any earlier throws.
     */
    lateinit var btnOpenPrevious: Button
    lateinit var btnOpenOther: Button
    lateinit var btnCreateProject: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_open_project_option, null, false)

        btnOpenPrevious = dialogView.findViewById(R.id.btnOpenPrevious)
        btnOpenOther = dialogView.findViewById(R.id.btnOpenOther)
        btnCreateProject = dialogView.findViewById(R.id.btnCreateProject)


        builder
            .setTitle(R.string.app_name)
            .setIcon(R.mipmap.ic_launcher_round)
            .setView(dialogView)
            .setCancelable(false)

        val alertDialog = builder.create()
        // Cancel is turned off on the builder, on the created dialog and on the fragment itself.
        // The DialogFragment flag is applied to the dialog it shows, so neither back nor an
        // outside touch closes it.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        // A null last-project name is replaced before the label is formatted.
        btnOpenPrevious.text = requireContext().getString(
            R.string.open_previous_project,
            GeoUtils.getLastOpenProjectName() ?: ""
        )
        btnOpenPrevious.setOnClickListener(ButtonClickListener(alertDialog, 1))
        btnOpenOther.setOnClickListener(DialogClickListener(this, alertDialog, 0))
        btnCreateProject.setOnClickListener(DialogClickListener(this, alertDialog, 1))

        return alertDialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Any dismiss while no message is pending in LoadingDialogs.openProject finishes the host
        // activity.
        if (LoadingDialogs.openProject.value == null) activity?.finish()
        super.onDismiss(dialog)
    }
}
