package crs2

import android.content.Context
import csv.parse.h_2
import csv.parse.i_2
import np.com.softwel.swmaps.App
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Loaded once, on first use of the companion, from epsg_pcs.csv. A unit code with no match in
 * EpsgCrsUnits.units gives an empty unit.
 */
data class EpsgCrsName(val code: Int, val name: String, val unit: String) {
    companion object {
        val entries = ArrayList<EpsgCrsName>()

        init {
            val appContext: Context = App.appContext
            val stream = appContext.assets.open("epsg_pcs.csv")
            val reader = BufferedReader(InputStreamReader(stream))
            val records = h_2.f().a(reader).g
            var index = 0
            while (records.hasNext()) {
                val i = index++
                val it = (records.next() as i_2).b
                // The row at index 1 is not read
                if (i == 1) continue
                // Rows whose code or unit code is not an integer, such as a header, are skipped.
                val code = it[0].toIntOrNull() ?: continue
                val name = it[1]
                val unitCode = it[2].toIntOrNull() ?: continue
                val unit = EpsgCrsUnits.units.find { it.code == unitCode }?.symbol ?: ""
                entries.add(EpsgCrsName(code, name, unit))
            }
            reader.close()
        }
    }
}
