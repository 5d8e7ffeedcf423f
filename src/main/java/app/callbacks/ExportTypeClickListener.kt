/*
 * Turns a pick in the export-format list into the next export step. The project archive format
 * asks for a file name and hands it to ExportSubmitCallback. Every other format opens
 * ExportSheetFragment with the format and the share flag as arguments.
 */
package app.callbacks

import android.content.DialogInterface
import android.os.Bundle
import app.db.ProjectDatabase
import app.export.sheet.ExportSheetFragment
import app.export.sheet.ExportType
import app.gnss.AppUtils
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class ExportTypeClickListener(
    private val activity: MainActivity,
    private val share: Boolean,
) : DialogInterface.OnClickListener {

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog the dialog that received the click
     * @param which  the button that was clicked (ex.
     * [DialogInterface.BUTTON_POSITIVE]) or the position
     * of the item clicked
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Positions 0 to 7 follow the list order. Any other value, such as a negative button code,
        // falls back to SWMZ.
        val exportType = when (which) {
            0 -> ExportType.SWMZ
            1 -> ExportType.KML
            2 -> ExportType.Shapefile
            3 -> ExportType.GeoJson
            4 -> ExportType.CSV
            5 -> ExportType.Spreadsheet
            6 -> ExportType.GeoPackage
            7 -> ExportType.GPX
            else -> ExportType.SWMZ
        }
        when (exportType) {
            ExportType.SWMZ -> {
                // The name dialog is prefilled with the open project's name.
                val dialog = AppUtils.newDialog(
                    activity.getString(R.string.export_project),
                    activity.getString(R.string.enter_export_file_name),
                    activity.getString(R.string.project_name),
                    activity.getString(R.string.export),
                    activity.getString(R.string.cancel),
                    true,
                    (LoadingDialogs.openProject.value
                        ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projectName
                )
                val submit = ExportSubmitCallback(
                    activity = activity,
                    share = share

                )
                // The callback's Boolean result is passed back to the dialog each time text is
                // confirmed.
                dialog.onTextConfirmed = { submit(it) }
                dialog.show(activity.supportFragmentManager, "")
            }
            else -> {
                val sheet = ExportSheetFragment()
                val bundle = Bundle()
                // The format name and share flag travel as arguments under the keys EXPORT_TYPE
                // and SHARE.
                bundle.putString("EXPORT_TYPE", exportType.formatName)
                bundle.putBoolean("SHARE", share)
                sheet.arguments = bundle
                sheet.show(activity.supportFragmentManager, sheet.tag)
            }
        }
    }
}
