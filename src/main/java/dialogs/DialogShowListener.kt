/*
 * Once a dialog fragment's dialog is shown, this attaches button handlers and layout settings to
 * it, choosing the work by the action code given at construction. Each branch casts the held
 * fragment to one concrete dialog type, so a code paired with the wrong fragment throws
 * ClassCastException. The button branches replace the alert dialog's own click handling with
 * listener objects keyed by small action codes, which lets those listeners keep the dialog open
 * until their checks pass. The bottom sheet branches force the sheet to open fully expanded, fixed
 * in place, and as tall as its container.
 */
package dialogs

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import app.layers2.AddFeatureLayerDialog
import app.layers2.AddLayerClickListener
import app.layers2.AddTileLayerDialog
import app.layers2.AddWmsLayerDialog
import app.layers2.TileLayerSaveListener
import app.layers2.WmsDialogClickListener
import ui.bottomsheet.NonCancelableBottomSheet
import ui.bottomsheet.TransparentBottomSheet
import app.crs.EpsgClickListener
import app.crs.EpsgCrsDialogFragment
import app.crs.EpsgTextWatcher
import app.crs.UtmClickListener
import app.crs.UtmCrsDialogFragment
import app.util.DisplayScale
import np.com.softwel.swmaps.R

/**
 * action picks the branch: 0 NTRIP connection, 1 feature layer, 2 WMS layer, 3 tile layer, 4
 * non-cancelable sheet, 5 transparent sheet, 6 EPSG, and any other value falls through to the UTM
 * dialog.
 */
class DialogShowListener(val dialog: DialogFragment,val action:Int): DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {

        when (action) {
            0 -> {
                val dialog = dialog as NtripConnectionDialog
                // getButton returns the alert dialog's buttons only once the dialog exists, which
                // is why this wiring runs from the show callback.
                val positiveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val neutralButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEUTRAL)
                // Code 2 updates stored credentials or saves new ones, and code 3 validates and
                // saves a new client; both dismiss only after validation passes.
                positiveButton.setOnClickListener(
                    NtripDialogClickListener(dialog, 2)
                )
                neutralButton.setOnClickListener(
                    NtripDialogClickListener(dialog, 3)
                )
            }


            1 -> {
                val dialog = dialog as AddFeatureLayerDialog
                val saveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val cancelButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                saveButton.setOnClickListener(
                    AddLayerClickListener(dialog, 1)
                )
                cancelButton.setOnClickListener(
                    AddLayerClickListener(dialog, 2)
                )
            }

            2 -> {
                val dialog = dialog as AddWmsLayerDialog
                val saveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val cancelButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                saveButton.setOnClickListener(
                    WmsDialogClickListener(dialog, 1)
                )
                cancelButton.setOnClickListener(
                    WmsDialogClickListener(dialog, 2)
                )
            }

            3 -> {
                val dialog = dialog as AddTileLayerDialog
                val saveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val cancelButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                // The tile layer listener uses codes 0 and 1 here, where the other layer listeners
                // use 1 and 2.
                saveButton.setOnClickListener(
                    TileLayerSaveListener(dialog, 0)
                )
                cancelButton.setOnClickListener(
                    TileLayerSaveListener(dialog, 1)
                )
            }
            4 -> {
                val fragment = dialog as NonCancelableBottomSheet
                val dialogInterface = dialogInterface as BottomSheetDialog
                // behavior is read with a safe call, so if it is null the whole configuration
                // block, including the full-height layout, is skipped.
                val bottomSheetBehavior = fragment.behavior
                bottomSheetBehavior?.apply {
                    skipCollapsed = true
                    isFitToContents = false

                    // peekHeight is taken as dp and becomes the gap above the expanded sheet, e.g.
                    // 56 dp at a density of 3 leaves 168 px at the top.
                    setExpandedOffset(DisplayScale.dpToPx(fragment.peekHeight)) // Offset from top
                    // A peek height equal to the screen height, together with skipCollapsed,
                    // leaves no useful collapsed position smaller than the sheet.
                    setPeekHeight(fragment.resources.displayMetrics.heightPixels) // Height of the bottom sheet when collapsed
                    isDraggable = false // Disable dragging

                    // design_bottom_sheet is the Material container that holds the content; it is
                    // stretched to MATCH_PARENT so the sheet fills everything below the offset.
                    val bottomSheet =
                        dialogInterface.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                    bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // The state is set only after the offsets and sizes, so the expansion uses the
                    // configured offset.
                    state = BottomSheetBehavior.STATE_EXPANDED

                }
            }
            5->{
                val fragment=dialog as TransparentBottomSheet
                val dialogInterface=dialogInterface as BottomSheetDialog

                // Unlike branch 4, behavior is used without a null check here.
                fragment. behavior.apply {
                    skipCollapsed = true
                    isFitToContents = false
                    // The sheet's top sits at half the screen height, e.g. 1200 px on a 2400 px
                    // tall display.
                    setExpandedOffset((fragment.resources.displayMetrics.heightPixels)/2) // Offset from top
                    setPeekHeight(fragment.resources.displayMetrics. heightPixels) // Height of the bottom sheet when collapsed
                    isDraggable = false // Disable dragging
                }
                val bottomSheet =
                    dialogInterface.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT

                }
                fragment. behavior.state = BottomSheetBehavior.STATE_EXPANDED

            }
            6 ->{
                var dialog=dialog as EpsgCrsDialogFragment

                val positiveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val negativeButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEGATIVE)


                positiveButton.setOnClickListener(EpsgClickListener(dialog,0))
                negativeButton.setOnClickListener(EpsgClickListener(dialog,1))

                (dialog.binding.tertiary as TextInputEditText).addTextChangedListener(EpsgTextWatcher(dialog))
            }

            else ->{
                val dialog=dialog as UtmCrsDialogFragment

                val positiveButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                val negativeButton: Button = dialog.dlg.getButton(DialogInterface.BUTTON_NEGATIVE)

                positiveButton.setOnClickListener(UtmClickListener(dialog,0))
                negativeButton.setOnClickListener(UtmClickListener(dialog,1))

                // Zone names from the fragment fill the spinner using the platform's standard
                // dropdown row layout.
                val adapter = ArrayAdapter(dialog.requireContext(), android.R.layout.simple_spinner_dropdown_item, dialog.zoneNames)
                (dialog.binding.store as Spinner).adapter= adapter


            }

        }
    }
}
