/*
 * A bottom sheet that edits a coordinate system made of one zone plus a preset or custom datum
 * transform. onCreateView builds the binding, or throws naming the first missing view.
 * onViewCreated fills the spinners, loads the row named by editId and wires the listeners. A
 * change in either spinner runs updateZoneText, which calls selectProjection and fillParameters to
 * lock or free the transform fields and rebuild the name. binding is the shared state, and every
 * helper returns early when it is null. editId must be set before the view exists, because
 * onViewCreated reads it once.
 */
package app.crs.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.context.ProjectHelper
import app.crs.ui.CustomCrsSheet.Companion.formatCoordinate
import app.database.gnss.AppDatabaseHolder
import app.ui.binding.NepalmutmCrsBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ui.bottomsheet.NonCancelableBottomSheet
import java.text.NumberFormat
import java.util.Locale
import np.com.softwel.swmaps.R

class ProjectionCrsSheet : NonCancelableBottomSheet() {

    /**
     * Non-null only from a successful onCreateView until onDestroyView; the views it holds belong
     * to the current view only.
     */
    var binding: NepalmutmCrsBinding? = null

    /**
     * Zero means a new row. It is reset to zero when the row is not found, so the value left after
     * onViewCreated tells whether a stored row was loaded.
     */
    var editId: Int = 0
    /**
     * Starts as a no-op lambda, so calling it does nothing when no caller has replaced it.
     */
    var onSaved: () -> Unit = {}

    /**
     * The order matches the zone-to-position mapping in onViewCreated (81, 84 and 87 go to 0, 1
     * and 2). These names also supply the prefix of the derived name.
     */
    private val zoneNames = arrayOf("MUTM-81", "MUTM-84", "MUTM-87")
    /**
     * selectProjection matches these strings exactly. Custom must stay last, because several
     * places take size - 1 as its index.
     */
    val projectionNames = arrayOf("Nagarkot", "Kalianpur", "Survey Department (7 Parameters)", "Custom")


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false; the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.sheet_mutm_crs, container, false)
        // Bind every required child view; the first missing one ends the loop
        var missingId = R.id.btnClose
        // The do-while(false) runs once. Any break skips the binding and the return, and reaches
        // the throw below.
        do {
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, missingId) ?: break
            missingId = R.id.btnSave
            val btnSave = ViewBindings.findChildViewById<ImageButton>(view, missingId) ?: break
            // The layout's root must be a ConstraintLayout; otherwise this cast throws
            // ClassCastException rather than the missing-view error.
            val root = view as ConstraintLayout
            missingId = R.id.spnTransformPreset
            val spinnerProjection = ViewBindings.findChildViewById<Spinner>(view, missingId) ?: break
            missingId = R.id.spnZonePreset
            val spinnerZone = ViewBindings.findChildViewById<Spinner>(view, missingId) ?: break
            missingId = R.id.txtDatumRx
            val txtDatumRx = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumRxLayout
            // The TextInputLayout wrappers are not kept in the binding, but their absence still
            // ends the loop like any other required view.
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumRy
            val txtDatumRy = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumRyLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumRz
            val txtDatumRz = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumRzLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumScale
            val txtDatumScale = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumScaleLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumTx
            val txtDatumTx = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumTxLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumTy
            val txtDatumTy = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumTyLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtDatumTz
            val txtDatumTz = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtDatumTzLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtName
            val txtName = ViewBindings.findChildViewById<TextInputEditText>(view, missingId) ?: break
            missingId = R.id.txtNameLayout
            ViewBindings.findChildViewById<TextInputLayout>(view, missingId) ?: break
            missingId = R.id.txtTitle
            val txtTitle = ViewBindings.findChildViewById<TextView>(view, missingId) ?: break

            binding = NepalmutmCrsBinding(
                root, btnClose, btnSave, spinnerProjection, spinnerZone,
                txtDatumRx, txtDatumRy, txtDatumRz, txtDatumScale,
                txtDatumTx, txtDatumTy, txtDatumTz, txtName, txtTitle
            )
            return root
        } while (false)
        // missingId always holds the last ID looked up, so the message names the first view that
        // was absent rather than a generic failure.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        // Callbacks that arrive after the view is gone see a null binding and return early.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated follows only a successful onCreateView, which always set binding, so this
        // guard only protects against later changes.
        val binding =  binding ?: return
        val spinnerProjection = binding.spinnerProjection
        val spinnerZone = binding.spinnerZone
        val txtTitle = binding.txtTitle

        // Each button gets its own listener instance: code 0 goes to the close button and 1 to the
        // save button.
        binding.btnClose.setOnClickListener(ProjectionCrsClickListener(this, 0))
        binding.btnSave.setOnClickListener(ProjectionCrsClickListener(this, 1))

        // The new-system title is the default; it is replaced at the end of the edit branch, and
        // only when the row exists.
        txtTitle.text = getString(R.string.new_coordinate_system)

        // A new adapter selects position 0, so a fresh sheet starts on MUTM-81 and Nagarkot.
        spinnerZone.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, zoneNames
        )

        spinnerProjection.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, projectionNames
        )

        // A positive id means editing an existing row; zero or below means creating one.
        if (editId > 0){
            // getById returns null for an id with no row, which the else branch handles.
            val coordinate = AppDatabaseHolder.crsDefDao().getById(id= editId)
            if (coordinate != null){
                val binding = this.binding
                if (binding != null){
                    // When the stored definition does not parse, the fields keep their defaults,
                    // but the title below still switches to editing.
                    val nepalCrs = ProjectHelper.parseNepalProjection(coordinate.definition)

                    if (nepalCrs != null){
                        //Fill parameters
                        val datumName = nepalCrs.transformName
                        // Stored values go in first. For a preset transform, selectProjection
                        // below overwrites them with the preset's constants; only Custom keeps
                        // them.
                        binding.txtName.setText(nepalCrs.name)
                        binding.txtDatumTx.setText(formatCoordinate(nepalCrs.tx))
                        binding.txtDatumTy.setText(formatCoordinate(nepalCrs.ty))
                        binding.txtDatumTz.setText(formatCoordinate(nepalCrs.tz))
                        binding.txtDatumRx.setText(formatCoordinate(nepalCrs.rx))
                        binding.txtDatumRy.setText(formatCoordinate(nepalCrs.ry))
                        binding.txtDatumRz.setText(formatCoordinate(nepalCrs.rz))
                        binding.txtDatumScale.setText(formatCoordinate(nepalCrs.scalePpm))


                        // Zones other than 81, 84 and 87 fall back to the first entry, MUTM-81.
                        val zonePosition = when (nepalCrs.zone){
                            81 -> 0
                            84 -> 1
                            87 -> 2
                            else -> 0
                        }

                        binding.spinnerZone.setSelection(zonePosition)

                        // Find the item in the datum list and select it in the spinner
                        val datumPosition = projectionNames.indexOf(datumName)
                        // A stored transform name not in the list selects Custom, the last entry.
                        binding.spinnerProjection.setSelection(if (datumPosition >= 0) datumPosition else projectionNames.size - 1)

                        // Call selectProjection once to configure the EditText states
                        selectProjection(datumName)
                    }

                }
                txtTitle.text = getString(R.string.edit_coordinate_system)
            }
            else{
                // The stored row is gone, so a later save inserts a new row instead of updating.
                editId = 0
            }
        }

        // Both spinners call the same update because the derived name uses the zone and the
        // transform together.
        spinnerZone.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateZoneText()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spinnerProjection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateZoneText()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Re-applies the transform fields and the name from the current spinner selections; it does
     * nothing once the view is gone.
     */
    private fun updateZoneText() {
        val binding = binding ?: return
        val spinnerProjection = binding.spinnerProjection
        val txtName = binding.txtName
        // Positions index projectionNames directly because the adapter was built from the same array in
        // the same order.
        val datumName = projectionNames[spinnerProjection.selectedItemPosition]
        val customIdx = projectionNames.size - 1
        // selectProjection runs before the name logic, so the transform fields are locked or freed
        // on every spinner change.
        selectProjection(datumName)

        // The last entry is Custom. Only then is the name editable; otherwise it is derived from
        // zone and transform, e.g. "MUTM-84 Kalianpur", replacing any stored name.
        if (spinnerProjection.selectedItemPosition == customIdx) {
            // Switching to Custom keeps whatever name the field held; nothing is cleared.
            txtName.isEnabled = true
        } else {
            txtName.isEnabled = false
            // The zone spinner's position indexes zoneNames directly, which holds because that
            // adapter was built from zoneNames.
            val baseName = zoneNames[binding.spinnerZone.selectedItemPosition]
            txtName.setText("$baseName $datumName")
        }
    }

    /**
     * Public so onViewCreated can apply it once after loading a row. Preset values go to tx, ty,
     * tz, rx, ry, rz and scale, in that order. Every other name, Custom included, frees the
     * fields, and the zeros passed then are never written.
     */
    fun selectProjection(datumName: String) {
        when (datumName) {
            "Nagarkot" -> fillParameters(296.207, 731.545, 273.001, 0.0, 0.0, 0.0, 0.0, false)
            "Kalianpur" -> fillParameters(295.0, 736.0, 257.0, 0.0, 0.0, 0.0, 0.0, false)
            "Survey Department (7 Parameters)" -> fillParameters(-124.3813, 521.67, 764.5137, 17.1488, -8.1154, 11.1842, -2.1105, false)
            else -> fillParameters(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, true)
        }
    }

    /**
     * enableInputs decides both whether the seven fields can be edited and whether the given
     * values are written into them.
     */
    private fun fillParameters(
        tx: Double, ty: Double, tz: Double,
        rx: Double, ry: Double, rz: Double,
        scale: Double, enableInputs: Boolean
    ) {
        val binding = binding ?: return
        binding.txtDatumTx.isEnabled = enableInputs
        binding.txtDatumTy.isEnabled = enableInputs
        binding.txtDatumTz.isEnabled = enableInputs
        binding.txtDatumRx.isEnabled = enableInputs
        binding.txtDatumRy.isEnabled = enableInputs
        binding.txtDatumRz.isEnabled = enableInputs
        binding.txtDatumScale.isEnabled = enableInputs

        // Enabled fields keep whatever the user or the stored definition put there. Only the
        // presets force their fixed values.
        if (!enableInputs) {
            binding.txtDatumTx.setText(formatCoordinate(tx))
            binding.txtDatumTy.setText(formatCoordinate(ty))
            binding.txtDatumTz.setText(formatCoordinate(tz))
            binding.txtDatumRx.setText(formatCoordinate(rx))
            binding.txtDatumRy.setText(formatCoordinate(ry))
            binding.txtDatumRz.setText(formatCoordinate(rz))
            binding.txtDatumScale.setText(formatCoordinate(scale))
        }
    }

    companion object{
        /**
         * Returns null for a null editable and for text that does not start with a number.
         * Example: in an English locale, "1,234.5" reads as 1234.5 because grouping separators are
         * accepted.
         */
        fun parseNumber(editable: Editable?): Double? {
            if (editable == null) return null

            val text = editable.toString()
            // Uses the default locale so it reads the same decimal separator formatCoordinate
            // writes, e.g. "1,5" is 1.5 in a comma locale. NumberFormat.parse stops at the first
            // invalid character and throws on empty text, which yields null.
            val formatter = NumberFormat.getInstance(Locale.getDefault())
            try {
                return formatter.parse(text)?.toDouble()
            } catch (e: Exception) {
                // The failure is only printed; the caller sees null and decides what an unreadable
                // field means.
                e.printStackTrace()
                return null
            }
        }

        /**
         * Delegates to the Double.formatCoordinate extension imported from CustomCrsSheet's
         * companion, so both sheets write numbers alike.
         */
        fun formatCoordinate(v: Double): String {
            // Every digit kept, as the custom CRS sheet writes them: 296.207 gives "296.207".
            return v.formatCoordinate()
        }
    }

}
