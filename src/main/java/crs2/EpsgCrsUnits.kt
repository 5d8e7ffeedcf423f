/*
 * Loads the bundled units CSV into units once, when the companion is first used; EpsgCrsName
 * searches it by code and EpsgProjectedCrs by symbol.
 */
package crs2

import android.content.Context
import csv.parse.CsvReader
import np.com.softwel.swmaps.App
import java.io.BufferedReader
import java.io.InputStreamReader

data class EpsgCrsUnits(val code: Int, val symbol: String, val name: String, val toMeters: Double) {
    companion object {
        val units = ArrayList<EpsgCrsUnits>()
        init {
            // Any exception is printed and swallowed, leaving units with the rows read before it.
            try {
                val appContext: Context = App.appContext
                val stream = appContext.assets.open("units.csv")
                val reader = BufferedReader(InputStreamReader(stream))
                val records = CsvReader.defaultBuilder().createReader(reader).iterator
                while (records.hasNext()) {
                    val it = records.next().fields
                    val code = it[0].toIntOrNull() ?: continue
                    // A non-numeric conversion factor becomes 1.0.
                    units.add(EpsgCrsUnits(code, it[1], it[2], it[3].toDoubleOrNull() ?: 1.0))
                }
            } catch (x: Exception) { x.printStackTrace() }
        }
    }
}
