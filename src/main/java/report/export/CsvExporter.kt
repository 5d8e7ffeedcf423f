/*
 * Writes report tables as CSV files, one file per sheet, in the export directory. Cells are
 * collected in an in-memory row and written out as one record when nextRow is called, so
 * startSheet must come before any row is finished, and finish closes the last open file.
 */
package report.export

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R
import app.callbacks.StorageDirs
import csv.write.BufferedCsvWriter
import csv.write.CsvWriter
import report.ReportExporter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UncheckedIOException

class CsvExporter(exporter: ReportExporter) : TableExporter(exporter) {
    /** Output writer. */
    var writer: CsvWriter? = null
    /** Files written so far, one per sheet. */
    val files = ArrayList<File>()

    /**
     * Cells of the row being built, in column order; each field's position in this list is the
     * index passed to writeField.
     */
    val row = ArrayList<String>()

    override fun writeNumber(value: Double) {
        row.add(value.toString())
    }

    override fun startSheet(name: String) {
        writer?.close()
        // The file name joins the app's name string and the sheet name, so a sheet named Points
        // becomes <app name>_Points.csv.
        val outputFile = File(StorageDirs.exportDir, "${App.appContext.getString(R.string.app_name)}_$name.csv")
        val output = PrintWriter(OutputStreamWriter(outputFile.outputStream()))
        writer = CsvWriter(BufferedCsvWriter(output))
        row.clear()
        files.add(outputFile)
    }

    override fun writeCell(text: String, bold: Boolean) {
        row.add(text)
    }

    /**
     * If no sheet has been started, writer is null and the buffered cells are dropped without
     * output.
     */
    override fun nextRow() {
        val csvWriter = writer
        if (csvWriter != null) {
            try {
                for ((index, value) in row.withIndex()) {
                    csvWriter.writeField(index, value)
                }
                // End the record: count the line and write the line delimiter
                csvWriter.fieldIndex++
                val output = csvWriter.writer
                val lineDelimiter = csvWriter.lineDelimiter
                output.write(lineDelimiter, 0, lineDelimiter.size)
            } catch (e: IOException) {
                // Wraps the checked exception so that it can escape this override.
                throw UncheckedIOException(e)
            }
        }
        row.clear()
    }

    override fun finish() {
        writer?.close()
    }
}
