/*
 * Shows a custom coordinate system form in a non-cancelable bottom sheet and converts between its
 * text fields and CustomTmCrs values. The caller sets editId and onSaved before the view is
 * created. onViewCreated then wires both buttons to CustomCrsClickListener and, for a positive
 * editId, loads the stored row into the fields. Numbers are written out through formatCoordinate
 * and read back through parseNumber, and both use the default locale, so values round-trip in the
 * user's own number format.
 */
package app.crs.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.context.ProjectHelper
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import app.ui.binding.CustomCrsBinding
import crs.CustomTmCrs
import np.com.softwel.swmaps.R
import java.text.NumberFormat
import java.util.Locale
import ui.bottomsheet.NonCancelableBottomSheet

class CustomCrsSheet: NonCancelableBottomSheet() {
    /**
     * Non-null only between onCreateView and onDestroyView, and the click listener reads it when
     * saving.
     */
    var binding: CustomCrsBinding?= null
    /**
     * Id of the row being edited; 0 or less means save inserts a new definition.
     */
    var editId= 0
    /**
     * Called by the click listener after a successful save and before dismiss; the default does
     * nothing.
     */
    var onSaved: () -> Unit= {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = CustomCrsBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onDestroyView() {
        // Drops the binding so the sheet holds no views after they are destroyed, and later reads
        // see null.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (binding != null) {
            binding!!.btnClose.setOnClickListener(CustomCrsClickListener(this, 0))
            binding!!.btnSave.setOnClickListener(CustomCrsClickListener(this, 1))

            binding!!.txtTitle.text = getString(R.string.new_coordinate_system)

            // editId is read only here, so it must be set before the sheet is shown.
            if (editId > 0){
                val crsDef = AppDatabaseHolder.crsDefDao().getById(id= editId)
                if (crsDef != null) {
                    populateFieldsFromDefinition(binding!!, crsDef)
                    binding!!.txtTitle.text = getString(R.string.edit_coordinate_system)
                }
                else {
                    // When the row no longer exists, the sheet falls back to new mode so save
                    // inserts instead of updating a missing id.
                    editId= 0
                }
            }
        }
    }

    companion object {
        fun createCustomCrsFromBinding(bind: CustomCrsBinding?): CustomTmCrs? {
            return if (bind == null) null
            else {
                // Arguments are positional: name, central meridian, false easting, false northing,
                // scale factor, ellipsoid a and f, tx, ty, tz, rx, ry, rz, scale. A blank or
                // unparsable field becomes 0.0 rather than blocking the save.
                CustomTmCrs(
                    bind.txtName.text.toString(),
                    parseNumber(bind.txtCentralMeridian.getText()) ?: 0.0,
                    parseNumber(bind.txtFalseEasting.getText()) ?: 0.0,
                    parseNumber(bind.txtFalseNorthing.getText()) ?: 0.0,
                    parseNumber(bind.txtScaleFactor.getText())?: 0.0,
                    parseNumber(bind.txtEllipsoidA.getText()) ?: 0.0,
                    parseNumber(bind.txtEllipsoidF.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumTx.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumTy.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumTz.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumRx.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumRy.getText()) ?: 0.0,
                    parseNumber(bind.txtDatumRz.getText()) ?: 0.0,
                    (parseNumber(bind.txtDatumScale.getText()) ?: 0.0)
                )
            }
        }

        private fun populateFieldsFromDefinition(bnd: CustomCrsBinding, def: CrsDefinition){
            val crs= ProjectHelper.parseProjection(def.definition)
            // If the stored text fails to parse, the fields stay empty while the title still
            // switches to edit mode.
            if (crs != null) {
                bnd.txtName.setText(crs.name)
                bnd.txtCentralMeridian.setText(crs.centralMeridian.formatCoordinate())
                bnd.txtScaleFactor.setText(crs.scaleFactor.formatCoordinate())
                bnd.txtFalseEasting.setText(crs.falseEasting.formatCoordinate())
                bnd.txtFalseNorthing.setText(crs.falseNorthing.formatCoordinate())
                bnd.txtEllipsoidA.setText(crs.ellipsoidA.formatCoordinate())
                bnd.txtEllipsoidF.setText(crs.ellipsoidF.formatCoordinate())
                bnd.txtDatumTx.setText(crs.tx.formatCoordinate())
                bnd.txtDatumTy.setText(crs.ty.formatCoordinate())
                bnd.txtDatumTz.setText(crs.tz.formatCoordinate())
                bnd.txtDatumRx.setText(crs.rx.formatCoordinate())
                bnd.txtDatumRy.setText(crs.ry.formatCoordinate())
                bnd.txtDatumRz.setText(crs.rz.formatCoordinate())
                bnd.txtDatumScale.setText(crs.scalePpm.formatCoordinate())
            }
        }

        @JvmStatic
        fun Double.formatCoordinate(): String {
            // Formats in the default locale without grouping, keeping every digit of the value.
            // 0.9996 gives "0.9996", or "0,9996" in a comma locale, which parseNumber reads back.
            // 0.003352811 shows as "0.003352811".
            val nf = NumberFormat.getInstance(Locale.getDefault())
            // Without grouping, 500000 shows as "500000" rather than with locale separators.
            nf.isGroupingUsed = false
            nf.maximumFractionDigits = 340
            return nf.format(this)
        }

        /**
         * @return null if invalid input is found. Otherwise returns the coordinate value.
         * */
        @JvmStatic
        fun parseNumber(editable: Editable?): Double? {
            var num: Double?
            try {
                // Uses the same default locale as formatCoordinate. NumberFormat.parse reads a
                // leading number, so "12abc" gives 12.0, while empty or non-numeric text throws
                // and is caught below.
                num = editable?.let { NumberFormat.getInstance(Locale.getDefault()).parse(it.toString())?.toDouble() }
            } catch (e: Exception) {
                num = null
                e.printStackTrace()
            }
            return num
        }
    }
}
