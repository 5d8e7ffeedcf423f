/*
 * Handles dialog button clicks for several unrelated fragments, and the constructor's option picks
 * which one. Each branch first casts owner to the type that option expects, so a wrong pairing
 * throws ClassCastException. Option 0 applies a layer style, and option 1 deletes the current
 * photo and refreshes the map. Option 2 returns a color from the color picker, and any other
 * option applies the projection choice on the project settings screen.
 */
package app.layers2

import app.callbacks.requireValue
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.callbacks.LoadingDialogs
import app.colorpicker.ColorPickerDialog
import app.crs.EpsgCrsDialogFragment
import app.crs.UtmCrsDialogFragment
import app.db.ProjectDatabase
import app.feature.LayerTileProvider
import app.io.deleteFile
import app.photoinfo.PhotoInfoFragment
import app.settings.CrsListFragment
import app.settings.ProjectSettingsFragment
import crs.UtmAutoCrs
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import java.io.File

class DialogButtonListener(
    private val owner: Fragment,
    private val option: Int
) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (option) {
            0 -> {
                owner as LayerStyleDialog
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // The style is handed to the callback before dismissing, so the callback
                        // sees the final values the user edited.
                        owner.callback.applyStyle(owner.style)
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                    }
                }
            }
            1 -> {
                owner as PhotoInfoFragment
                val viewModel = owner.viewModel
                val photo = owner.photo
                // A null photo skips only the delete; the grid reload, the toast and the sidebar
                // close below still run.
                if (photo != null) {
                    val db = LoadingDialogs.openProject.value
                        ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                    val uuid = photo.uuid
                    // Remove the photo's rows and its file in one transaction
                    try {
                        // If a row delete or the file delete throws, setTransactionSuccessful is
                        // skipped and endTransaction in finally still runs, so the transaction is
                        // always closed.
                        db.beginTransaction()
                        db.delete("points", "fid=?", arrayOf(uuid))
                        db.delete("photos", "uuid=?", arrayOf(uuid))
                        deleteFile(File(db.getMediaDir(), photo.photoPath))
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        db.endTransaction()
                    }
                }
                // The photo grid is reloaded from the database and the layers are notified, so the
                // deleted photo no longer shows on the map.
                val photos = (viewModel.layerManager.layers as LayerTileProvider).grid
                val db = LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                photos.loadPhotos(db, null)
                (viewModel.layerManager.layers as LayerTileProvider).notifyLayersChanged()
                Toast.makeText(owner.requireContext(), R.string.photo_deleted, Toast.LENGTH_SHORT)
                    .show()
                (owner.host!! as MainActivity).closeSidebarFragment(true)
            }
            2 -> {
                owner as ColorPickerDialog
                when(which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val picker = owner.binding.colorPicker
                        var color = picker.color
                        val seekBar = owner.binding.seekOpacity
                        // When the opacity bar is hidden, the picker's color is returned with its
                        // own alpha unchanged.
                        if(seekBar.visibility != View.GONE) {
                            val progress = seekBar.progress
                            // Percent becomes 0–255 and is truncated; for example, progress 50
                            // gives 127.5, which becomes 127.
                            val alpha = (progress/100.0*255.0).toInt()
                            color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
                        }
                        // This branch does not call dismiss itself, and the listener may be null,
                        // in which case the color is discarded.
                        owner.listener?.onColorSelected(color)
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                    }
                }
            }
            else -> {
                owner as ProjectSettingsFragment
                // which is the index of the chosen projection option
                when (which) {
                    // Only choice 0 writes a projection directly. Choices 1–3 open another picker,
                    // and any other index does nothing.
                    0 -> {
                        val db = LoadingDialogs.openProject.value
                            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                        db.setProjection(UtmAutoCrs())
                    }
                    1 -> {
                        UtmCrsDialogFragment().show(owner.parentFragmentManager, "")
                    }
                    2 -> {
                        EpsgCrsDialogFragment().show(owner.parentFragmentManager, "")
                    }
                    3 -> {
                        CrsListFragment().show(owner.parentFragmentManager, "")
                    }
                }
            }
        }
    }
}
