/*
 * Shows a bottom sheet with server address, folder, user name and password fields, prefilled from
 * saved preferences. onCreateView builds the binding by hand, checking each required view and
 * failing with the missing view's resource name. onViewCreated then fills the fields and wires the
 * buttons, and onDestroyView drops the binding. Upload clicks go to FtpUploadClickListener, which
 * reads the fields through binding, so saving works only while the view exists.
 */
package ui.ftp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.core.FtpUploadSheetBinding
import app.callbacks.Prefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

/** Bottom sheet that collects FTP server details and starts the upload. */
class FtpUploadSheet : NonCancelableBottomSheet() {
    /**
     * Set only when every required view is found, and cleared when the view is destroyed.
     */
    private var _binding: FtpUploadSheetBinding? = null

    /**
     * Null before onCreateView and after onDestroyView, so callers reach the views through a null
     * check.
     */
    val binding get() = _binding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to container, since the fragment attaches the returned root
        // itself.
        val view = inflater.inflate(R.layout.sheet_ftp_upload, container, false)
        // Views are looked up one by one; the first missing one is reported by its resource name.
        var missingId = R.id.btnClose
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnUpload
            val btnUpload = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnUpload)
            if (btnUpload != null) {
                // The layout's root must be a ConstraintLayout, and any other root type throws
                // ClassCastException here.
                val root = view as ConstraintLayout
                missingId = R.id.txtDestinationFolder
                val txtDestinationFolder =
                    ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtDestinationFolder)
                if (txtDestinationFolder != null) {
                    missingId = R.id.txtDestinationFolderLayout
                    // Layout wrappers are only checked for presence. The binding keeps the edit
                    // texts inside them.
                    if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtDestinationFolderLayout) != null) {
                        missingId = R.id.txtPassword
                        val txtPassword = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtPassword)
                        if (txtPassword != null) {
                            missingId = R.id.txtPasswordLayout
                            if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtPasswordLayout) != null) {
                                missingId = R.id.txtServerAddress
                                val txtServerAddress =
                                    ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtServerAddress)
                                if (txtServerAddress != null) {
                                    missingId = R.id.txtServerAddressLayout
                                    if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtServerAddressLayout) != null) {
                                        missingId = R.id.txtTitle
                                        if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                            missingId = R.id.txtUsername
                                            val txtUsername =
                                                ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtUsername)
                                            if (txtUsername != null) {
                                                missingId = R.id.txtUsernameLayout
                                                if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtUsernameLayout) != null) {
                                                    // Every check passed, so the binding is built and
                                                    // the root returned. Any failed check falls through
                                                    // to the error below.
                                                    _binding = FtpUploadSheetBinding(
                                                        root, btnClose, btnUpload, txtDestinationFolder,
                                                        txtPassword, txtServerAddress, txtUsername, 5
                                                    )
                                                    return root
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // missingId holds the view whose check failed, for example txtPassword if the password
        // field is absent, so the message names that view.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Cleared so the sheet keeps no views after they are destroyed. A later upload click then
        // finds binding null and saves nothing.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Runs after onCreateView has built the binding, so the fields are refilled from the saved
     * preferences each time the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (binding == null) return

        val context = App.appContext
        // Fields show the last saved values. Upload passes index 0 to the listener, while Close
        // dismisses directly and saves nothing.
        binding?.apply {
            (txtServerAddress as TextInputEditText).setText(Prefs.prefs.getString("FTP_address", "") ?: "")
            (txtDestinationFolder as TextInputEditText).setText(Prefs.prefs.getString("FTP_folder", "") ?: "")
            (txtUsername as TextInputEditText).setText(Prefs.prefs.getString("FTP_username", "") ?: "")
            (txtPassword as TextInputEditText).setText(Prefs.prefs.getString("FTP_password", "") ?: "")

            (btnUpload as MaterialButton).setOnClickListener(FtpUploadClickListener(this@FtpUploadSheet, 0))
            (btnClose as ImageButton).setOnClickListener { dismiss() }
        }
    }
}
