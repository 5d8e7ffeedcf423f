/*
 * Handles the two buttons of NewInstrumentDialog. Action 0 validates the form and stores a new
 * GNSS instrument model, and any other action just closes the dialog. When validation fails, a
 * toast is shown and the dialog stays open. A save writes the row, calls the dialog's onSaved
 * callback and only then dismisses.
 */
package dialogs

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssInstrumentModel
import app.database.gnss.TransactionAction
import np.com.softwel.swmaps.R

class InstrumentSaveListener (val dialog:NewInstrumentDialog, val action:Int):View.OnClickListener {
    override fun onClick(v: View?) {
        when(action){
            0->{
                val cc=(dialog.binding.thirdLayout as EditText).text.toString().trim()
                val dc=(dialog.binding.thirdField as EditText).text.toString().trim()

                // The command strings are checked only when the hex checkbox is set; empty strings
                // pass, because isHexString accepts an empty string.
                if((dialog.binding.secondLayout as CheckBox).isChecked && (!NewInstrumentDialog.isHexString(cc) || !NewInstrumentDialog.isHexString(dc))){
                    Toast.makeText(dialog.requireContext(),dialog.getString(R.string.please_enter_hex_string_for_commands),Toast.LENGTH_SHORT).show()
                }else if (!(dialog.binding.firstField as CheckBox).isChecked && !(dialog.binding.secondField as CheckBox).isChecked && !(dialog.binding.firstLayout as CheckBox).isChecked){
                    Toast.makeText(dialog.requireContext(),dialog.getString(R.string.please_select_at_least_one_interface),Toast.LENGTH_SHORT).show()
                }else {

                    // The same text field fills both of the first two string fields, and the
                    // command texts are trimmed exactly as they were for validation.
                    val m = GnssInstrumentModel(
                        0,
                        (dialog.binding.fourthLayout as EditText).text.toString(),
                        (dialog.binding.fourthLayout as EditText).text.toString(),
                        (dialog.binding.secondLayout as CheckBox).isChecked,
                        (dialog.binding.thirdLayout as EditText).text.toString().trim(),
                        (dialog.binding.thirdField as EditText).text.toString().trim(),
                        (dialog.binding.firstLayout as CheckBox).isChecked,
                        (dialog.binding.firstField as CheckBox).isChecked,
                        (dialog.binding.secondField as CheckBox).isChecked,
                        "log",
                        false
                    )

                    val database = AppDatabaseHolder.database
                    val dao = database.instrumentModelsDao()
                    // The insert runs through performBlocking, so the click handler waits until
                    // the transaction action with code 1 has finished.
                    performBlocking(dao.db, false, true, TransactionAction(dao, m, 1))
                    // The callback runs before dismiss, while the fragment is still attached.
                    dialog.onSaved.invoke()
                    dialog.dismiss()
                }
            }
            else->{
                dialog.dismiss()
            }
        }
    }
}
