/*
 * Handles clicks in NtripConnectionDialog, using the action code to choose the work. Code 0
 * toggles password visibility, and code 1 reads the connection fields and fetches mount points in
 * a coroutine. Code 2 updates the stored client that matches fragment.clientId, or saves a new one
 * if none exists. Any other code saves a new client. The saving paths act only when
 * fragment.validateInput() passes, and they dismiss the dialog afterwards.
 */
package dialogs

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.StatementRunner
import app.ntrip.NtripVersion
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.R

class NtripDialogClickListener(val fragment:NtripConnectionDialog,val action:Int): View.OnClickListener {
    override fun onClick(v: View?) {
        when(action){
            0->{
                // Each click swaps between plain text (HideReturns) and the masked password
                // method.
                when((fragment.binding.txtPassword as TextInputEditText).transformationMethod){
                    is HideReturnsTransformationMethod ->{
                        (fragment.binding.txtPassword as TextInputEditText).transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    else->{
                        (fragment.binding.txtPassword as TextInputEditText).transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }
                }
            }

            1->{
                try {
                    // Any state other than V1 checked means V2.
                    val ntripVersion = if ((fragment.binding.rdoNtripV1 as RadioButton).isChecked) NtripVersion.V1 else NtripVersion.V2
                    val ntripUser = (fragment.binding.txtUserName as TextInputEditText).text.toString().trim()
                    val ntripPass = (fragment.binding.txtPassword as TextInputEditText).text.toString().trim()
                    var ntripAddress = (fragment.binding.txtAddress as TextInputEditText).text.toString().trim()
                    // Blank or non-numeric text gives port 0.
                    val ntripPort = (fragment.binding.txtPort as TextInputEditText).text.toString().trim().toIntOrNull() ?: 0

                    val subString = ","

                    val chars = ntripAddress

                    var countSingle = 0
                    // Counts the commas in the address.
                    for (item in chars) {
                        if (item == subString[0]) countSingle++
                    }

                    // an IPv4 address typed with commas in place of dots
                    if (countSingle == 3) {
                        ntripAddress = ntripAddress.replace(',', '.')
                    }
                    Toast.makeText(fragment.context, fragment.getString(R.string.getting_mount_points), Toast.LENGTH_SHORT)
                        .show()

                    // If the fragment has no activity, nothing is launched. The try/catch around
                    // this covers only the field reading, not failures inside the coroutine.
                    fragment.activity?.lifecycleScope?.launch {

                        getMountPoints(ntripVersion,ntripAddress,ntripPort,ntripUser,ntripPass, fragment)
                    }


                } catch (e: Exception) {
                    // Covers failures while reading the form before the fetch starts.
                    Toast.makeText(fragment.context, fragment.getString(R.string.invalid_address_port), Toast.LENGTH_SHORT).show()
                }
            }

            2->{
                if(fragment.validateInput()){
                    val database = AppDatabaseHolder.database
                    // A null result means no client is stored under this id, so the else branch
                    // saves a new one.
                    val credentials = database.ntripClientDao().loadCredentials(fragment.clientId)

// Check if the data exists in the database
                    if (credentials != null) {
// Update the fields with the new data
                        val ntripVersion = if ((fragment.binding.rdoNtripV2 as RadioButton).isChecked) 2 else 1

// Update the credentials object
                        credentials?.name = (fragment.binding.txtName as TextInputEditText).text.toString().trim()
                        credentials?.address = (fragment.binding.txtAddress as TextInputEditText).text.toString().trim()
                        // A blank or non-numeric port is stored as 0.
                        credentials?.port = (fragment.binding.txtPort as TextInputEditText).text.toString().trim().toIntOrNull() ?: 0
                        credentials?.mountpoint = (fragment.binding.txtMountpoint as TextInputEditText).text.toString().trim()
                        credentials?.username = (fragment.binding.txtUserName as TextInputEditText).text.toString().trim()
                        credentials?.password = (fragment.binding.txtPassword as TextInputEditText).text.toString().trim()
                        credentials?.sendGga = (fragment.binding.chkSendGGA as CheckBox).isChecked
                        credentials?.ntripVersion = ntripVersion
                        val dao = database.ntripClientDao()
                        // The update runs blocking on the click thread through StatementRunner
                        // with code 1.
                        performBlocking(dao.db, false, true, StatementRunner(dao, credentials, 1))


                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.ntrip_updated), Toast.LENGTH_SHORT).show()
                        // The list refresh here runs only on the update path.
                        val listener = fragment.listener
                        if (listener != null) {
                            listener.setupList()
                        }
                    } else {
                        fragment.saveClient()
                    }


                    // Dismisses after either the update or the new save.
                    fragment.dialog?.dismiss()
                }
            }



            else->{
                if(fragment.validateInput()){
                    // Saves as a new client without looking up any existing credentials.
                    fragment.saveClient()

                    fragment.dialog?.dismiss()
                }
            }
        }
    }
}
