/*
 * Resolves a shapefile's sidecar files from the layer's .shp path. It records localized errors for
 * a missing .shp or .dbf and makes a one-time .dbf.bak copy of the attribute table.
 */
package shapefile

import app.context.ProjectHelper
import app.data.model.ExternalLayer
import java.io.File
import np.com.softwel.swmaps.R

class ShapefileFiles(layerFile: ExternalLayer) {
    val shpFile = File(layerFile.fullPath)
    val dbfFile = File(shpFile.parentFile, shpFile.nameWithoutExtension + ".dbf")
    val prjFile = File(shpFile.parentFile, shpFile.nameWithoutExtension + ".prj")
    val qpjFile = File(shpFile.parentFile, shpFile.nameWithoutExtension + ".qpj")
    /**
     * Stays empty when both the .shp and the .dbf exist.
     */
    val errors = ArrayList<String>()

    init {
        File(shpFile.parentFile, shpFile.nameWithoutExtension + ".shx")
        if (!shpFile.exists()) {
            errors += ProjectHelper.getAppContext().getString(R.string.shp_not_found)
        }
        if (!dbfFile.exists()) {
            errors += ProjectHelper.getAppContext().getString(R.string.dbf_not_found)
        }
        try {
            if (dbfFile.exists()) {
                val bakFile = File(shpFile.parentFile, shpFile.nameWithoutExtension + ".dbf.bak")
                // An existing backup is never overwritten, so it keeps the first copy made. Copy
                // failures are only printed.
                if (!bakFile.exists()) {
                    dbfFile.copyTo(bakFile)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
