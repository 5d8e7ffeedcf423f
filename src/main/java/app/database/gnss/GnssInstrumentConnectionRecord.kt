/*
 * Room entity tying a device connection to an instrument: the trio deviceName, isUsb and
 * interfaceIndex is unique together, and each instrumentName may appear in only one row.
 */
package app.database.gnss

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [Index(value = ["deviceName", "isUsb", "interfaceIndex"], unique = true),
        Index(value=["instrumentName"], unique = true),
    ],
)
data class GnssInstrumentConnectionRecord(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val deviceName: String,
    val isUsb: Boolean,
    val interfaceIndex: Int,
    val instrumentName: String,
)
