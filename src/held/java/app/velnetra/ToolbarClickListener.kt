/*
 * Handles the stakeout sheet's toolbar buttons, with kind choosing the action: close the sheet,
 * open stakeout settings, or step compassRotation up or down by one and redraw through
 * placeMarker.
 */
package app.velnetra

import android.view.View
import app.measure.MeasureMode

class ToolbarClickListener(val owner: StakeoutSheet, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(kind){
        0 -> {
            owner.viewModel.measurement.mode.postValue(MeasureMode.NONE)
            owner.viewModel.measurement.stop()
            owner.dismiss()
        }
        1 -> {
            val dialog =
                StakeoutSettingsDialog()
            // The start chainage is reset only when the dialog's save button runs onSaved, not
            // when it is cancelled.
            dialog.onSaved = { owner.viewModel.setStartChainage() }
            dialog.show(owner.parentFragmentManager, "")
        }
        2 -> {
            owner.compassRotation += 1f
            // Capped at markerSize, so 9.5 with markerSize 10 gives 10.5, which is clamped to 10.
            if (owner.compassRotation > owner.markerSize) owner.compassRotation =
                owner.markerSize
            owner.placeMarker()
        }
        else -> {
            owner.compassRotation--
            if (owner.compassRotation < 4f) owner.compassRotation = 4f
            owner.placeMarker()
        }
    }
    }
}
