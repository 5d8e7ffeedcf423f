/*
 * A list row grouping instrument models under one manufacturer name.
 */
package app.instrument

import app.database.gnss.GnssInstrumentModel

data class GnssModelListItem(
    val index:Int, var name: String, val models: ArrayList<GnssInstrumentModel>, val deletable: Boolean, val id: Int
)
