/*
 * Wires the buttons and inputs of an AlertDialog once it is shown, choosing the setup from an
 * integer kind that also decides which DialogFragment type the owner is cast to. Attaching
 * listeners straight to the dialog's buttons replaces the stock handlers that dismiss the dialog
 * on any press, so the attached listeners decide when it closes. Export, confirm and
 * new-instrument dialogs only get button listeners. The track-settings dialog also has its switch,
 * hint and value filled from the fragment, and the coordinate dialog gets its CRS and elevation
 * spinners filled.
 */
package app.export.template

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.coordinate.CoordinateDialog
import app.coordinate.DialogButtonListener
import app.dialogs.ConfirmButtonListener
import app.dialogs.ConfirmDialogFragment
import app.gnss.sidebar.ItemSelectionListener
import app.map.CheckChangeDispatcher
import app.map.DismissClickListener
import app.map.MultiActionClickListener
import app.map.TrackSettingDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import crs.UtmAutoCrs
import dialogs.InstrumentSaveListener
import dialogs.NewInstrumentDialog
import np.com.softwel.swmaps.R

class DialogShowListener : DialogInterface.OnShowListener {
    /**
     * Any value outside the four DLG_ROLE constants falls into the coordinate-dialog branch, which
     * requires owner to be a CoordinateDialog.
     */
    private var kind: Int? = null

    private lateinit var dialog: AlertDialog
    private lateinit var owner: DialogFragment

    constructor(alertDialog: AlertDialog, fragment: DialogFragment, kind: Int) {
        this.kind = kind
        this.dialog = alertDialog
        this.owner = fragment
    }

    /**
     * Fixes the kind to DLG_ROLE_NEW_INSTRUMENT, with the instrument dialog as owner.
     */
    constructor(thisDialog: NewInstrumentDialog, alertDialog: AlertDialog) {
        this.kind = DLG_ROLE_NEW_INSTRUMENT
        this.owner = thisDialog
        this.dialog = alertDialog
    }

    /**
     * getButton returns the buttons only once the dialog has been shown, which is why the wiring
     * happens here rather than when the dialog is built.
     */
    override fun onShow(di: DialogInterface) {
        when (kind) {
            DLG_ROLE_EXPORT -> {
                val c = owner as ExportTemplateDialog
                this.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(ClickHandler(c, ClickHandler.ACT_SHARE))
            }
            DLG_ROLE_CONFIRM -> {
                val c = owner as ConfirmDialogFragment
                // The positive button gets 0 and the negative 1, so one listener class can tell
                // them apart; the instrument and coordinate dialogs use the same convention.
                this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ConfirmButtonListener(c, this.dialog, 0))
                this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ConfirmButtonListener(c, this.dialog, 1))
            }

            DLG_ROLE_NEW_INSTRUMENT -> {
                val c = owner as NewInstrumentDialog
                this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(InstrumentSaveListener(c, 0) )
                this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(InstrumentSaveListener(c, 1) )
            }


            DLG_ROLE_TRACK_SETTINGS -> {
                val c = owner as TrackSettingDialogFragment

                val confirmButton =
                    this.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val cancelButton =
                    this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                (c.binding.second as SwitchMaterial).setOnCheckedChangeListener(CheckChangeDispatcher(c, 0))
                (c.binding.fourth as TextInputLayout).hint = c.hint
                (c.binding.second as SwitchMaterial).isChecked = c.hasValue
                // The formatted value is written only when the fragment has one; otherwise the
                // text field keeps whatever it holds.
                if (c.hasValue) {
                    (c.binding.third as TextInputEditText).setText(c.decimalFormat.format(
                        c.value
                    ))
                }
                val listener: View.OnClickListener = MultiActionClickListener(
                    2, c, this.dialog
                )

                confirmButton.setOnClickListener(listener)
                cancelButton.setOnClickListener(DismissClickListener(this.dialog, 0))


            }

            else -> {
                val c = owner as CoordinateDialog
                this.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(DialogButtonListener(c, 0))
                this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener(DialogButtonListener(c, 1))
                // Without a project CRS zone only WGS84 is offered, so spinner position 0 means
                // WGS84 here but project CRS in the two-item case. crsItems must be set before the
                // adapter below reads it.
                if (c.getLocation() is UtmAutoCrs && c.utmZone < 0) {
                    // No project CRS coordinates. Show only wgs84
                    c.crsItems =
                        arrayOf(
                            c.requireContext()
                                .getString(np.com.softwel.swmaps.R.string.wgs84_geographic)
                        )
                } else {
                    c.crsItems =
                        arrayOf(
                            c.requireContext().getString(R.string.project_crs),
                            c.requireContext().getString(np.com.softwel.swmaps.R.string.wgs84_geographic)
                        )
                }
                (c.binding.spinnerFirst as Spinner).setAdapter(
                    ArrayAdapter(
                        c.requireContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        c.crsItems
                    )
                )
                (c.binding.spinnerFirst as Spinner).onItemSelectedListener = ItemSelectionListener(c, 7)
                (c.binding.spinnerSecond as Spinner).adapter = ArrayAdapter(
                    c.requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    c.requireContext().resources.getStringArray(R.array.elevation_types)
                )
            }
        }

    }

    companion object {

        internal const val DLG_ROLE_EXPORT = 0
        internal const val DLG_ROLE_TRACK_SETTINGS = 1
        internal const val DLG_ROLE_NEW_INSTRUMENT = 2
        internal const val DLG_ROLE_CONFIRM = 3


    }

}
