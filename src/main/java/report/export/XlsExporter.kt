/*
 * Writes report tables to an XLS workbook through the jxl library. Each cell is placed at the
 * current column and row, and the column then advances, while nextRow moves down and returns to
 * column zero.
 */
package report.export

import java.io.File
import jxl.Workbook
import jxl.write.Label
import jxl.write.Number
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook
import report.ReportExporter

class XlsExporter(exporter: ReportExporter, file: File) : TableExporter(exporter) {
    val workbook: WritableWorkbook = Workbook.createWorkbook(file)
    /**
     * A value of -1 means no sheet exists yet, so the first startSheet pre-increments it to index
     * 0, the second to 1.
     */
    var sheetNum = -1
    var sheet: WritableSheet? = null
    var row = 0
    var col = 0
    val boldFormat: WritableCellFormat = run {
        val font: WritableFont = WritableFont(WritableFont.ARIAL)
        font.setBoldStyle(WritableFont.BOLD)
        WritableCellFormat(font)
    }

    override fun writeNumber(value: Double) {
        // With no sheet yet the cell is skipped, but col still advances.
        sheet?.addCell(
            Number(col, row, value)
        )
        col++
    }

    override fun startSheet(name: String) {
        sheet = workbook.createSheet(name, (++sheetNum))
        row = 0
        col = 0
    }

    override fun writeCell(text: String, bold: Boolean) {
        if (bold)
            sheet?.addCell(
                Label(col, row, text, boldFormat)
            )
        else
            sheet?.addCell(
                Label(col, row, text)
            )
        col++
    }

    override fun nextRow() {
        row++
        col = 0
    }

    override fun finish() {
        // The workbook is written only when at least one sheet was created, and it is closed in
        // either case.
        if (sheetNum >= 0) {
            workbook.write()
        }
        workbook.close()
    }

}
