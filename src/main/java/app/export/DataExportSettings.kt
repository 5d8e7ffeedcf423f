package app.export

import androidx.work.Data
import app.export.sheet.ExportType

/**
 * Options for one export run. exportAllLayers overrides layersToExport, which holds layer ids, in
 * the layer filters shown here. Several flags are var, so they can be changed after construction.
 */
data class DataExportSettings(
    val exportType: ExportType,
    val projectName: String,
    val exportName: String,
    var exportMediaFiles: Boolean,
    var exportPhotoPoints: Boolean,
    var exportTrackLines: Boolean,
    val exportTrackPoints: Boolean,
    val exportFeatureVertices: Boolean,
    var exportAllLayers: Boolean,
    val export2D: Boolean,
    val export3D: Boolean,
    val layersToExport: MutableList<Long>,
    val share: Boolean,
    val extension: String,
){

    // Media files are exported unless bit 8 of flags is set
    constructor(projectName: String,exportName: String,share: Boolean,flags: Int)
        : this(ExportType.SWMZ,projectName,exportName,
        (flags and 8) == 0,false,false,
        false,false,false,
        false,false,mutableListOf<Long>(),share,""
    )

    /**
     * Stores each field under a key equal to its property name, so the reader must use the same
     * keys. exportType is stored by its formatName and the layer list as a long array.
     */
    fun toData() : Data {
        val builder = Data.Builder().apply {
            putString("exportType",exportType.formatName)
            putString("projectName",projectName)
            putString("exportName",exportName)
            putBoolean("exportMediaFiles",exportMediaFiles)
            putBoolean("exportPhotoPoints",exportPhotoPoints)
            putBoolean("exportTrackLines",exportTrackLines)
            putBoolean("exportTrackPoints",exportTrackPoints)
            putBoolean("exportFeatureVertices",exportFeatureVertices)
            putBoolean("exportAllLayers",exportAllLayers)
            putBoolean("export2D",export2D)
            putBoolean("export3D",export3D)
            putLongArray("layersToExport",layersToExport.toLongArray())
            putBoolean("share",share)
            putString("extension",extension)
        }
        return builder.build()
    }

}
