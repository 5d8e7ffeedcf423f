/*
 * Builds a modal dialog that shows the stakeout settings (start chainage, target chainage, target
 * offset and layout angle) with each field prefilled from DisplayScale and the stored preferences.
 * Stored lengths are in meters, and toDisplayUnits converts them to the chosen length unit before
 * they are shown. onCreateDialog inflates the layout, requires every input view, wraps them in
 * TextInputFormBinding, sets hints for meters or feet and prefills the fields. Both buttons are
 * handled by SettingsButtonListener, which receives this fragment and a code. toMetric converts a
 * value in the display unit back to meters, and onSaved is the hook run after the values are
 * stored.
 */
package app.velnetra

import android.app.Dialog
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.ui.binding.TextInputFormBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.util.DisplayScale
import np.com.softwel.swmaps.R
import app.callbacks.Prefs
import app.callbacks.UnitFormatter

/*
 * Settings dialog to save and apply the layout start chainage, target chainage, target offset and angle
 * */
class StakeoutSettingsDialog : DialogFragment() {

    /**
     * Assigned only in onCreateDialog, so reading it before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: TextInputFormBinding
    /**
     * Called after the apply button has stored the values; does nothing unless replaced.
     */
    var onSaved: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = this.requireActivity().layoutInflater
        // Inflated without a parent because the alert dialog supplies the container through
        // setView.
        val view = inflater.inflate(R.layout.dialog_line_stakeout_settings, null, false)
        // Binds the inflated views, failing on the first required view that is missing
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
        // The elvis throw makes each lookup mandatory, so a layout without one of these ids fails
        // while the dialog is being created, and the error names the resource instead of surfacing
        // as a later null dereference.
        val txtAngle = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtAngle)
            ?: throw missingView(R.id.txtAngle)
        // The angle layout is only checked for presence; the binding does not take it.
        ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtAngleLayout)
            ?: throw missingView(R.id.txtAngleLayout)
        val txtStartChainage = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtStartChainage)
            ?: throw missingView(R.id.txtStartChainage)
        val txtStartChainageLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtStartChainageLayout)
            ?: throw missingView(R.id.txtStartChainageLayout)
        val txtTargetChainage = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtTargetChainage)
            ?: throw missingView(R.id.txtTargetChainage)
        val txtTargetChainageLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtTargetChainageLayout)
            ?: throw missingView(R.id.txtTargetChainageLayout)
        val txtTargetOffset = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtTargetOffset)
            ?: throw missingView(R.id.txtTargetOffset)
        val txtTargetOffsetLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtTargetOffsetLayout)
            ?: throw missingView(R.id.txtTargetOffsetLayout)
        // The arguments are positional and must follow the constructor's order. The cast assumes
        // the layout's root element is a ConstraintLayout and throws ClassCastException otherwise.
        binding = TextInputFormBinding(
            view as ConstraintLayout,
            txtAngle,
            txtStartChainage,
            txtStartChainageLayout,
            txtTargetChainage,
            txtTargetChainageLayout,
            txtTargetOffset,
            txtTargetOffsetLayout
        )
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.line_stakeout_settings)
        // The binding's root is the inflated layout, so the values prefilled below appear in the
        // dialog.
        builder.setView(binding.rootView as ConstraintLayout)
        // Both buttons use the same listener type, and the second argument picks apply (0) or
        // cancel (1).
        builder.setPositiveButton(R.string.apply, SettingsButtonListener(this, 0))
        builder.setNegativeButton(R.string.cancel, SettingsButtonListener(this, 1))
        // Any unit other than meters/kilometers gets the feet hints.
        if(Prefs.getLengthUnit() == this.getString(R.string.meters_kilometers)){
            (binding.thirdLayout as TextInputLayout).hint  = this.getString(R.string.start_chainage_m)
            (binding.thirdField as TextInputLayout).hint = this.getString(R.string.target_chainage_m)
            (binding.fourthLayout as TextInputLayout).hint = this.getString(R.string.target_offset_m)
        }else {
            (binding.thirdLayout as TextInputLayout).hint  = this.getString(R.string.start_chainage_ft)
            (binding.thirdField as TextInputLayout).hint = this.getString(R.string.target_chainage_ft)
            (binding.fourthLayout as TextInputLayout).hint = this.getString(R.string.target_offset_ft)
        }
        // A negative stored chainage means it is unset, so the field stays empty instead of
        // showing -1.
        if (DisplayScale.startChainage >= 0) (binding.firstField as TextInputEditText).setText(
            UnitFormatter.threeDecimalFormat.format(toDisplayUnits(DisplayScale.startChainage))
        )
        // The same rule as for the start chainage applies: only a non-negative stored target
        // chainage is prefilled.
        if (DisplayScale.targetChainage >= 0) (binding.secondLayout as TextInputEditText).setText(
            UnitFormatter.threeDecimalFormat.format(toDisplayUnits(DisplayScale.targetChainage))
        )
        (binding.secondField as TextInputEditText).setText(
            UnitFormatter.threeDecimalFormat.format(toDisplayUnits(DisplayScale.getDouble(Prefs.prefs, "LAYOUT_TARGET_OFFSET", 0.0)))
        )
        (binding.firstLayout as TextInputEditText).setText(
            UnitFormatter.threeDecimalFormat.format(DisplayScale.getDouble(Prefs.prefs, "LAYOUT_ANGLE", 0.0))
        )
        // The fields are filled before create, so the dialog opens with them already set.
        val dialog = builder.create()
        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // taps are ignored and only the two buttons close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        this.isCancelable = false
        return dialog
    }

    /**
     * Converts stored meters to the chosen length unit, e.g. 30.48 m shows as 100 ft; unknown
     * units pass through unchanged.
     */
    fun toDisplayUnits(value: Double): Double {
        // The unit is matched against localized string resources, so a match needs
        // Prefs.getLengthUnit to return exactly the same text as one of these resources.
        return when (Prefs.getLengthUnit()) {
            this.getString(R.string.meters_kilometers) -> value
            // 0.3048 is the length of one international foot in meters, so dividing converts
            // meters to feet.
            this.getString(R.string.feet_miles) -> value / 0.3048
            else -> value
        }
    }

    /**
     * Inverse of toDisplayUnits, applied before storing, e.g. 100 ft is saved as 30.48 m.
     */
    fun toMetric(value: Double): Double {
        return when (Prefs.getLengthUnit()) {
            this.getString(R.string.meters_kilometers) -> value
            // Multiplying by meters per foot reverses the division in toDisplayUnits, so a value
            // round-trips unchanged for either unit.
            this.getString(R.string.feet_miles) -> value * 0.3048
            else -> value
        }
    }

}
