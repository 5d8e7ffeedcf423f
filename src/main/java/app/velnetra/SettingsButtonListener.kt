/*
 * Handles the stakeout settings dialog buttons: kind 0 stores the entered start chainage, target
 * chainage, target offset and angle as doubles in preferences, then runs onSaved and closes; any
 * other kind only closes.
 */
package app.velnetra

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import app.util.DisplayScale
import app.callbacks.Prefs

class SettingsButtonListener(val owner: StakeoutSettingsDialog, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(kind){
        0 -> {
            val starting =
                owner.toMetric((owner.binding.firstField as TextInputEditText).text.toString().toDoubleOrNull() ?: -1.0)
            DisplayScale.putDouble(
                Prefs.prefs.edit(),
                "LAYOUT_START_CH",
                starting
            ).apply()
            val tg_ch =
                owner.toMetric((owner.binding.secondLayout as TextInputEditText).text.toString().toDoubleOrNull() ?: -1.0)
            DisplayScale.putDouble(
                Prefs.prefs.edit(),
                "LAYOUT_TARGET_CHAINAGE",
                tg_ch
            ).apply()
            val off =
                owner.toMetric((owner.binding.secondField as TextInputEditText).text.toString().toDoubleOrNull() ?: 0.0)
            DisplayScale.putDouble(
                Prefs.prefs.edit(),
                "LAYOUT_TARGET_OFFSET",
                off
            ).apply()
            // The angle skips toMetric and is stored as typed, while the other three values are
            // converted.
            val ang =
                (owner.binding.firstLayout as TextInputEditText).text.toString().toDoubleOrNull() ?: 0.0
            DisplayScale.putDouble(
                Prefs.prefs.edit(),
                "LAYOUT_ANGLE",
                ang
            ).apply()
            // Runs only after all four values are written, so the callback comes after every save.
            owner.onSaved()
            owner.dismiss()
        }
        else -> {
            owner.dismiss()
        }
    }
    }
}
