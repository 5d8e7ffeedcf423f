/*
 * Writes the rows produced by TableExporter into an xlsx workbook with FastExcel. A row and column
 * cursor moves one column for each cell written; startSheet resets the cursor and nextRow wraps it
 * to column zero. finish must come last.
 */
package report.export

import report.ReportExporter
import java.io.File
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.Worksheet

class FastExcelExporter(exporter: ReportExporter, file: File): TableExporter(exporter) {

    val workbook = Workbook(file.outputStream(), "Field Atlas", "03.0000")
    var sheet: Worksheet? = null

    var column = 0
    var row = 0

    override fun startSheet(name: String) {
        sheet = workbook.newWorksheet(name)
        column = 0
        row = 0
    }

    override fun writeCell(text: String, isBold: Boolean) {
        // Cells written before the first startSheet are dropped, because sheet is still null.
        sheet?.value(row, column, text)
        if (isBold) sheet?.style(row, column)?.bold()?.set()
        column ++
    }

    override fun writeNumber(number: Double) {
        sheet?.value(row, column, number)
        column ++
    }

    override fun nextRow() {
        row ++
        column = 0
    }

    override fun finish() {
        workbook.finish()
    }
}
