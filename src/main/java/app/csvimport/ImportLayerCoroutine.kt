/*
 * Reads a CSV of survey points into a point layer of the open project, adding one LoadingProgress
 * point per usable row inside a single database transaction. Columns are station name, easting,
 * northing, elevation and an optional description. When deviceMerging is set, each pair is first
 * unprojected from the project CRS to latitude and longitude. The layer is then refreshed on the
 * view model even if nothing was imported, and true is returned only once the transaction block
 * has run.
 */
package app.csvimport

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.db.GeometryType
import app.db.ProjectDatabase
import app.geo2.Vec2
import app.layers.LoadingProgress
import app.map4.MapViewModel
import crs.Crs
import csv.parse.CsvReader
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

suspend fun CsvImportSheet.importLayerCoroutine(id: String, csvFile: File,
                                                deviceMerging: Boolean,useGeoid: Boolean): Boolean {
    val csvPath = csvFile.absolutePath
    val loadingProgress = LoadingProgress().apply {
        uuid = id
        title = System.currentTimeMillis()
    }

    loadingProgress.title = System.currentTimeMillis()

    var imported = false

    val projectData = LoadingDialogs.openProject
    val project = (projectData.value ?: projectData.requireValue()) as ProjectDatabase
    val targetLayer2 = ProjectHelper.findFeatureLayer(project, id)

    // A missing layer or a non-point geometry skips straight to the refresh and returns false.
    if (targetLayer2 != null && targetLayer2.geometryType == GeometryType.Point) {

        // A null projection value leaves targetCRS null, which blocks the import in projected
        // mode.
        val targetCRS = if(deviceMerging) project.projection.value as Crs? else null
        // projected coordinates can only be imported when the project has a CRS
        if (!deviceMerging || targetCRS != null) {

            val csvReader = CsvReader.defaultBuilder().createReader(
                BufferedReader(InputStreamReader(FileInputStream(File(csvPath)), Charsets.UTF_8), 8192))

            // The finally block closes the reader and ends the transaction on every path, while
            // the success mark is set only if the loop completes.
            project.beginTransaction()
            var transactionCleared = false
            try {
                for (row in csvReader.iterator) {
                    try {
                        val fields = row.fields

                        // Extract coordinates and elevation
                        val easting = fields[1].toDoubleOrNull() ?: continue
                        // A row whose easting, northing or elevation isn't numeric, such as a
                        // header line, is skipped by continue.
                        val northing = fields[2].toDoubleOrNull() ?: continue
                        val elevation = fields[3].toDoubleOrNull() ?: continue

                        // Create label from Station + optional Description
                        val stationName = fields[0]
                        // Station "P1" with description "fence corner" gives "P1: fence corner"; a
                        // blank or absent fifth column leaves "P1".
                        val description = if(fields.size > 4) fields[4] else ""
                        var label = stationName
                        if (description.isNotBlank()) {
                            label += ": $description"
                        }

                        if(deviceMerging && targetCRS != null) {
                            // The projected pair becomes latitude and longitude; in the other
                            // branch the raw values go to addPoint unchanged.
                            val latLng = targetCRS.unproject(Vec2(easting, northing))

                            loadingProgress.addPoint(latLng.latitude, latLng.longitude, elevation, label, useGeoid)
                        }
                        else {
                            loadingProgress.addPoint(easting, northing, elevation, label, useGeoid)
                        }
                    }
                    catch (e: Exception){
                        // A row with fewer than four fields throws on indexing and lands here.
                        e.printStackTrace()
                        // Skip invalid or malformed rows instead of crashing
                    }
                }

                project.setTransactionSuccessful()
            } finally {
                csvReader.close()
                project.endTransaction()
            }
            transactionCleared = true

            imported = transactionCleared
        }
    }

    // refresh the layer on the map page
    val m = viewModel
    // Runs whether or not any point was imported.
    m.layerManager.refreshLayer(id)

    return imported
}
