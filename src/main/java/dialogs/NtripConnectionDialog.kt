/*
 * Builds a dialog for creating or editing an NTRIP client. onCreateDialog inflates the layout,
 * checks that each required view is present, and packs the views into a binding. When the "id"
 * argument names a stored client, it fills the fields from the database through loadClient.
 * validateInput checks the entered fields, and saveClient writes a credentials row through a
 * blocking database call, then asks the listener to refresh. The dialog is made non-cancelable, so
 * back presses and outside touches do not close it.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.room.util.performBlocking
import androidx.viewbinding.ViewBindings
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.NtripClientCredentials
import app.gnss.sidebar.ActionDispatcher
import app.ui.binding.NtripConnectionBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.swmaps.R

class NtripConnectionDialog : DialogFragment() {
    /**
     * Assigned at the start of onCreateDialog; every other method reads views through it, so none
     * may run before that.
     */
    lateinit var binding: NtripConnectionBinding
    lateinit var dlg: AlertDialog
    /**
     * 0 means a new client; it keeps the argument's id only when a stored row exists for it.
     */
    var clientId = 0
    /**
     * Its setupList is called after each save; when it is null, no one is notified.
     */
    var listener: ClientSaveListener? = null

    // Lets the user pick one of the scanned mountpoints
    val callbackHandler: (ArrayList<*>) -> Unit = { sources ->
        val mountpoints = sources.map { it.toString() }.toTypedArray()
        MaterialAlertDialogBuilder(requireActivity())
            .setItems(mountpoints) { _, which ->
                (binding.txtMountpoint as TextInputEditText).setText(mountpoints[which])
            }
            .show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val viewInflater = inflater.inflate(R.layout.dialog_ntrip_connection, null, false)

        // Throws with the resource name when the layout lacks a view, so a layout mismatch fails
        // here rather than at a later cast.
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(viewInflater, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(viewInflater.resources.getResourceName(id))
                )

        val btnScanMountpoint = findRequiredView<ImageButton>(R.id.btnScanMountpoint)
        val btnShowPwd = findRequiredView<ImageButton>(R.id.btnShowPwd)
        val chkSendGGA = findRequiredView<CheckBox>(R.id.chkSendGGA)
        // These lookups only confirm that the views exist; the binding does not receive them.
        findRequiredView<TextInputLayout>(R.id.ntripAddressLayout)
        findRequiredView<TextInputLayout>(R.id.ntripMountpointLayout)
        findRequiredView<TextInputLayout>(R.id.ntripNameLayout)
        findRequiredView<TextInputLayout>(R.id.ntripPasswordLayout)
        findRequiredView<TextInputLayout>(R.id.ntripPortLayout)
        findRequiredView<TextInputLayout>(R.id.ntripUserLayout)
        findRequiredView<RadioGroup>(R.id.radioGroup)
        val rdoNtripV1 = findRequiredView<RadioButton>(R.id.rdoNtripV1)
        val rdoNtripV2 = findRequiredView<RadioButton>(R.id.rdoNtripV2)
        findRequiredView<TextView>(R.id.textView13)
        val txtAddress = findRequiredView<TextInputEditText>(R.id.txtAddress)
        val txtMountpoint = findRequiredView<TextInputEditText>(R.id.txtMountpoint)
        val txtName = findRequiredView<TextInputEditText>(R.id.txtName)
        val txtPassword = findRequiredView<TextInputEditText>(R.id.txtPassword)
        val txtPort = findRequiredView<TextInputEditText>(R.id.txtPort)
        val txtUserName = findRequiredView<TextInputEditText>(R.id.txtUserName)

        binding = NtripConnectionBinding(
            viewInflater as ScrollView,
            btnScanMountpoint,
            btnShowPwd,
            chkSendGGA,
            rdoNtripV1,
            rdoNtripV2,
            txtAddress,
            txtMountpoint,
            txtName,
            txtPassword,
            txtPort,
            txtUserName,
            0
        )

        // requireArguments throws when no bundle was set, so callers must pass one even for a new
        // client.
        val args = requireArguments()
        if (args.containsKey("id")) {
            clientId = args.getInt("id", 0)
            // A stale id with no row falls back to 0, so the dialog acts as create; for example,
            // id 7 with no stored row gives the create title.
            if (AppDatabaseHolder.database.ntripClientDao().loadCredentials(args.getInt("id", 0)) == null) {
                clientId = 0
            } else {
                loadClient()
            }
        }

        val builder = MaterialAlertDialogBuilder(requireActivity()).apply {
            // The title follows clientId as settled above, so a stale id reads as "create".
            setTitle(if (clientId > 0) R.string.edit_ntrip_client else R.string.create_ntrip_client)
            setView(binding.root as ScrollView)
            setPositiveButton(R.string.save, null)
            setNegativeButton(R.string.cancel, null)
            setNeutralButton(R.string.copy_1, null)
        }

        dlg = builder.create()
        // The fragment applies its own cancelable flag to the dialog, so isCancelable is set as
        // well as the dialog's flags.
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        isCancelable = false

        dlg.setOnShowListener(DialogShowListener(this, 0))

        binding.btnShowPwd.setOnClickListener(NtripDialogClickListener(this, 0))
        loadClient()

        return dlg
    }

    /**
     * Shows the scan button and the GGA checkbox, binds the scan click, and defaults to version 1.
     * It then overwrites each field with the trimmed stored value; if there is no row for
     * clientId, it returns after the defaults.
     */
    fun loadClient() {
        binding.btnScanMountpoint.visibility = View.VISIBLE
        (binding.chkSendGGA as CheckBox).visibility = View.VISIBLE
        binding.btnScanMountpoint.setOnClickListener(NtripDialogClickListener(this, 1))

        (binding.rdoNtripV1 as RadioButton).isChecked = true

        val credentials = AppDatabaseHolder.database.ntripClientDao().loadCredentials(clientId) ?: return

        (binding.txtName as TextInputEditText).setText(credentials.name.trim())
        (binding.txtAddress as TextInputEditText).setText(credentials.address.trim())
        (binding.txtPort as TextInputEditText).setText("${credentials.port}".trim())
        (binding.txtMountpoint as TextInputEditText).setText(credentials.mountpoint.trim())
        (binding.txtUserName as TextInputEditText).setText(credentials.username.trim())
        (binding.txtPassword as TextInputEditText).setText(credentials.password.trim())
        (binding.chkSendGGA as CheckBox).isChecked = credentials.sendGga

        // Any stored version other than 2, including 0 or 3, is shown as version 1.
        if (credentials.ntripVersion == 2) {
            (binding.rdoNtripV2 as RadioButton).isChecked = true
        } else {
            (binding.rdoNtripV1 as RadioButton).isChecked = true
        }
    }

    /**
     * Builds an entity from the trimmed fields. A checked V2 button maps to version 2 and anything
     * else to 1; a blank or non-numeric port becomes 0.
     */
    fun saveClient() {
        val version = if ((binding.rdoNtripV2 as RadioButton).isChecked) 2 else 1
        val name = (binding.txtName as TextInputEditText).text.toString().trim()
        val address = (binding.txtAddress as TextInputEditText).text.toString().trim()
        val port = (binding.txtPort as TextInputEditText).text.toString().trim().toIntOrNull() ?: 0
        val mountpoint = (binding.txtMountpoint as TextInputEditText).text.toString().trim()
        val username = (binding.txtUserName as TextInputEditText).text.toString().trim()
        val password = (binding.txtPassword as TextInputEditText).text.toString().trim()

        val entity = NtripClientCredentials(
            id = 0,
            name = name,
            address = address,
            port = port,
            mountpoint = mountpoint,
            username = username,
            password = password,
            ntripVersion = version,
            sendGga = (binding.chkSendGGA as CheckBox).isChecked
        )

        val dao = AppDatabaseHolder.database.ntripClientDao()
        // Runs the dao action synchronously on the calling thread, with read-only false and
        // in-transaction true, so the write finishes before the toast and the refresh.
        performBlocking(
            dao.db,
            false,
            true,
            ActionDispatcher(5, dao, arrayOf(entity))
        )

        Toast.makeText(requireContext(), getString(R.string.ntrip_client_added), Toast.LENGTH_SHORT).show()
        // The refresh comes after the blocking write, so the listener's list can include the new
        // row.
        listener?.setupList()
    }

    /**
     * Checks, in order, a non-blank name, that name not belonging to another client, the address,
     * the port and the mountpoint. It stops at the first failure, shows a toast and returns false.
     */
    fun validateInput(): Boolean {
        val name = (binding.txtName as TextInputEditText).text.toString()
        val address = (binding.txtAddress as TextInputEditText).text.toString()
        val portText = (binding.txtPort as TextInputEditText).text.toString()
        // A blank, non-numeric or out-of-range port becomes 0 and is rejected below; for example,
        // "2101 " trims to 2101 and passes, while "abc" gives 0.
        val port = portText.trim().toIntOrNull() ?: 0
        val mountpoint = (binding.txtMountpoint as TextInputEditText).text.toString()

        if (name.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.enter_ntrip_name), Toast.LENGTH_SHORT).show()
            return false
        }

        val dao = AppDatabaseHolder.database.ntripClientDao()
        val existing = dao.loadByName(name)
        // A match with the same id is the client being edited, so keeping its own name passes;
        // with clientId 0, any match fails.
        if (existing != null && existing.id != clientId) {
            Toast.makeText(requireContext(), getString(R.string.ntrip_name_exists), Toast.LENGTH_SHORT).show()
            return false
        }
        if (address.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.enter_ntrip_address), Toast.LENGTH_SHORT).show()
            return false
        }
        if (port == 0) {
            Toast.makeText(requireContext(), getString(R.string.enter_ntrip_port), Toast.LENGTH_SHORT).show()
            return false
        }
        // Whitespace-only text counts as blank, so "  " is rejected the same as an empty field.
        if (mountpoint.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.enter_ntrip_mountpoint), Toast.LENGTH_SHORT).show()
            return false
        } else {
            return true
        }
    }
}
