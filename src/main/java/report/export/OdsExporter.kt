/*
 * Builds an ODS spreadsheet in memory with the FastODS library, one table per sheet. The row and
 * col counters track the next cell, and nothing is written to the file until finish saves the
 * document.
 */
package report.export

import com.github.jferard.fastods.AnonymousOdsFileWriter
import com.github.jferard.fastods.OdsDocument
import com.github.jferard.fastods.OdsFactory
import com.github.jferard.fastods.Table
import com.github.jferard.fastods.TableCell
import com.github.jferard.fastods.style.TableCellStyle
import java.io.File
import java.util.Locale
import java.util.logging.Logger
import report.ReportExporter

class OdsExporter(exporter: ReportExporter, val file: File) : TableExporter(exporter) {
    /**
     * The US locale is fixed here, so the library's locale-dependent formatting does not follow
     * the device locale.
     */
    val writer: AnonymousOdsFileWriter = OdsFactory.create(Logger.getLogger("ods"), Locale.US).createWriter()
    val document: OdsDocument = writer.document()
    var table: Table? = null
    var row = 0
    var col = 0
    val boldStyle = TableCellStyle.builder("boldstyle").fontWeightBold().build()

    override fun writeNumber(value: Double) {
        // Before any startSheet, the table is null, so the value is dropped and col is not
        // advanced.
        val cell: TableCell? = table?.getRow(row)?.getOrCreateCell(col)
        if (cell == null)
            return
        cell.setFloatValue(value)
        col++
    }

    override fun startSheet(name: String) {
        table = document.addTable(name)
        row = 0
        col = 0
    }

    override fun writeCell(text: String, bold: Boolean) {
        val cell: TableCell? = table?.getRow(row)?.getOrCreateCell(col)
        if (cell == null)
            return
        cell.setStringValue(text)
        if (bold)
            // A single shared style is applied to every bold cell.
            cell.setStyle(boldStyle)
        col++
    }

    override fun nextRow() {
        row++
        col = 0
    }

    override fun finish() {
        // The whole document is written to the file here, so the output exists only after finish.
        writer.saveAs(file)
    }

}
