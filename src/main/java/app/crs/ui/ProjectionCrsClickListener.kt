/*
 * Handles the close and save buttons of ProjectionCrsSheet. Save reads the zone and projection
 * spinners plus the datum fields into a NepalMutmCrs and rejects a blank name with a toast.
 * Otherwise it inserts or updates a CrsDefinition row holding the type and JSON, then calls
 * onSaved and dismisses the sheet.
 */
package app.crs.ui

import android.view.View
import android.widget.Toast
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import app.ui.binding.NepalmutmCrsBinding
import crs.NepalMutmCrs
import np.com.softwel.swmaps.R

class ProjectionCrsClickListener(val sheet: ProjectionCrsSheet, val action: Int): View.OnClickListener {
    override fun onClick(view: View) {
        // Action 0 closes the sheet, and any other value saves.
        when(action){
            0 -> {
                sheet.dismiss()
            }
            else -> {
                val crs= createCrsFromBinding(sheet.binding, sheet)

                // A null crs, which happens when the binding is gone, makes save do nothing.
                if (crs != null){
                    val def = crs.crsType
                    val name= crs.name

                    if (name.isBlank()){
                        Toast.makeText(
                            sheet.requireContext(), R.string.enter_name, Toast.LENGTH_SHORT
                        ).show()
                    }else {
                        val def2 = crs.toJson()
                        // A positive editId updates that row, and otherwise a new row is inserted
                        // with id 0.
                        if (sheet.editId > 0) {
                            val item = CrsDefinition(sheet.editId, name, def, def2)
                            AppDatabaseHolder.crsDefDao().update(item)
                        } else {
                            AppDatabaseHolder.crsDefDao()
                                .insert(CrsDefinition(0, name, def, def2))
                        }
                        sheet.onSaved.invoke()
                        sheet.dismiss()
                    }
                }
            }
        }
    }

    companion object {
        private fun createCrsFromBinding(bind: NepalmutmCrsBinding?, sheet: ProjectionCrsSheet): NepalMutmCrs?{
            return if (bind == null) null
            else {
                val margin= bind.spinnerZone.selectedItemPosition

                // Maps the spinner position to a zone: 0 gives 81, 2 gives 87, and 1 or any other
                // position gives 84.
                val zone= when(margin){
                    2 -> {87}
                    0 -> {81}
                    else -> {84}
                }

                val projString= bind.spinnerProjection.selectedItemPosition
                // The spinner position indexes projectionNames directly, so both lists must keep
                // the same order. selectProjection is called with the chosen name before the crs
                // is built.
                val proj= sheet.projectionNames[projString]
                sheet.selectProjection(proj)

                // Blank or unparsable datum fields become 0.0 instead of stopping the save.
                NepalMutmCrs(
                    bind.txtName.text.toString(), zone, proj, ProjectionCrsSheet.parseNumber(bind.txtDatumTx.getText()) ?: 0.0,
                    ProjectionCrsSheet.parseNumber(bind.txtDatumTy.getText()) ?: 0.0,
                    ProjectionCrsSheet.parseNumber(bind.txtDatumTz.getText()) ?: 0.0,
                    ProjectionCrsSheet.parseNumber(bind.txtDatumRx.getText()) ?: 0.0,
                    ProjectionCrsSheet.parseNumber(bind.txtDatumRy.getText()) ?: 0.0,
                    ProjectionCrsSheet.parseNumber(bind.txtDatumRz.getText()) ?: 0.0,
                    (ProjectionCrsSheet.parseNumber(bind.txtDatumScale.getText()) ?: 0.0))
            }
        }
    }
}
