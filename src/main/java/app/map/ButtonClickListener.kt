/*
 * The dialog is closed only after openLastProject returns. Any kind other than 1 leaves the click
 * without effect.
 */
package app.map

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.geo.GeoUtils

/**
 * A button of a dialog, picked by kind. 1: "open previous project" in the startup dialog; the last
 * open project is opened and the dialog closes.
 */
class ButtonClickListener(private val dialog: AlertDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                GeoUtils.openLastProject()
                dialog.dismiss()
            }
        }
    }
}
