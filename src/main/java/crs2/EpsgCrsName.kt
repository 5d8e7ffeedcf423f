/*
 * Loads every row of the bundled projected-CRS CSV into entries once, when the companion is first
 * used, and turns each row's unit code into a symbol taken from EpsgCrsUnits.
 */
package crs2

import android.content.Context
import csv.parse.CsvReader
import np.com.softwel.swmaps.App
import java.io.BufferedReader
import java.io.InputStreamReader

data class EpsgCrsName(val code: Int, val name: String, val unit: String) {
    companion object {
        val entries = ArrayList<EpsgCrsName>()

        init {
            val appContext: Context = App.appContext
            val stream = appContext.assets.open("epsg_pcs.csv")
            val reader = BufferedReader(InputStreamReader(stream))
            val records = CsvReader.defaultBuilder().createReader(reader).iterator
            while (records.hasNext()) {
                val it = records.next().fields
                // Rows whose code or unit code is not an integer, such as a header line, are
                // skipped.
                val code = it[0].toIntOrNull() ?: continue
                val name = it[1]
                val unitCode = it[2].toIntOrNull() ?: continue
                // An unknown unit code gives an empty symbol but keeps the row.
                val unit = EpsgCrsUnits.units.find { it.code == unitCode }?.symbol ?: ""
                entries.add(EpsgCrsName(code, name, unit))
            }
            reader.close()
        }
    }
}
