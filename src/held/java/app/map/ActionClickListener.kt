/*
 * Handles the track info sidebar's buttons, with each listener instance bound to one index: close
 * the sidebar, pick the track colour, step the selected point forward or back, or confirm
 * deletion. It reads the owner's listener, binding, currentTrack and selectedIndex when the click
 * happens, so it sees whatever the fragment holds at that moment.
 */
package app.map

import android.view.View
import app.colorpicker.ColorPickerDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/** Click handler for the buttons of [TrackInfoFragment], chosen by [index]. */
class ActionClickListener(private val owner: TrackInfoFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> {
                owner.listener?.let { (it as MainActivity).closeSidebarFragment(true) }
            }
            1 -> {
                owner.binding?.let {
                    // With no current track the click ends here and no picker opens. With no
                    // binding nothing happens either.
                    val currentTrack = owner.currentTrack ?: return

                    val dialog = ColorPickerDialog()
                    dialog.color = currentTrack.color
                    dialog.showOpacity = true
                    dialog.listener = MultiRoleHandler(0, owner, it)
                    dialog.show(owner.parentFragmentManager, "")
                }
            }
            2 -> {
                // selectedIndex changes first because showPointDetails reads it to choose the
                // point shown.
                owner.selectedIndex++
                owner.showPointDetails()
            }
            3 -> {
                owner.selectedIndex--
                owner.showPointDetails()
            }
            else -> {
                // Any index from 4 up, or below 0, asks before deleting. Only Yes hands the track
                // to DialogButtonListener, and No just closes the dialog.
                owner.currentTrack?.let { track ->
                    val title = owner.getString(R.string.delete_track)
                    val message = owner.getString(R.string.delete_track_msg, track.name)
                    MaterialAlertDialogBuilder(owner.requireContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.baseline_warning_36)
                        .setPositiveButton(R.string.yes, DialogButtonListener(0, track, owner))
                        .setNegativeButton(R.string.no, null)
                        .show()
                }
            }
        }
    }
}
