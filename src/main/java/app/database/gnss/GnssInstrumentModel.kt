package app.database.gnss

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.gnss2.ConnectionMode

/**
 * instrumentName is unique, so a duplicate name aborts both insert and update.
 */
@Entity(
    indices = [
        Index(value = ["instrumentName"], unique = true)
    ]
)
data class GnssInstrumentModel(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val manufacturer: String,
    val instrumentName: String,
    val usesBinaryCommands: Boolean,
    val connectCommands: String,
    val closeCommands: String,
    val supportsBle: Boolean,
    val supportsBtSpp: Boolean,
    val supportsUsb: Boolean,
    val logFileExtension: String,
    val isBuiltIn: Boolean,
) {
    // whether the instrument can be reached over the given connection
    fun supportsMode(mode: ConnectionMode) = when (mode) {
        ConnectionMode.BLE -> supportsBle
        ConnectionMode.Bluetooth -> supportsBtSpp
        ConnectionMode.USB -> supportsUsb
        // No model ever supports TCP, as there is no stored flag for it.
        ConnectionMode.TCP -> false
    }
}
