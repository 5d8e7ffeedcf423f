/*
 * Puts many unrelated one-argument callbacks into a single Function1, and the dispatchId given at
 * construction picks the branch. Some branches write connect timestamps into GnssManager or hide a
 * loading dialog. Others test their argument and return a Boolean or a String. Ids 14 to 18 take
 * an open SQLiteConnection and read a whole table into a list of entities. Each id expects a
 * different argument type and a cast enforces it, so a caller must pair each id with the right
 * input. Ids without a branch, and the placeholder branches, return Unit.
 */
package app.serial

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.callbacks.LoadingDialogs
import app.data.model.AttributeEntry
import app.database.gnss.CrsDefinition
import app.database.gnss.GnssInstrumentConnectionRecord
import app.database.gnss.GnssInstrumentModel
import app.database.gnss.GnssLogFileRecord
import app.database.gnss.NtripClientCredentials
import app.gnss.GnssManager

/**
 * One instance serves one behaviour: dispatchId never changes after construction, so every invoke
 * on that instance takes the same branch.
 */
class SwitchFunction(val dispatchId: Int) : Function1<Any?, Any?> {

    /**
     * A cast at the top of a branch throws if the argument has another type. Branches that never
     * touch the argument accept anything, including null.
     */
    override fun invoke(it: Any?): Any? {
        return when (dispatchId) {
            // An empty block evaluates to Unit, so ids 0 and 1 behave the same and both ignore the
            // argument.
            0 -> {
            }
            1 -> Unit
            9 -> {
                // Stores wall-clock milliseconds since the epoch in shared GnssManager state and
                // ignores the argument. Id 10 does the same for the secondary connection.
                GnssManager.lastConnectTime = System.currentTimeMillis()
                Unit
            }
            10 -> {
                GnssManager.lastSecondaryConnectTime = System.currentTimeMillis()
                Unit
            }
            11 -> {
                it as ArrayList<*>
                // Returns true for a list of zero or one element, so size 1 gives true and size 2
                // gives false. The cast fixes only the list class, not its element type.
                it.size <= 1
            }
            12 -> Unit
            13 -> {
                // The cast only checks that a Boolean arrived. Its value is not read, and
                // hideLoading(1) runs either way.
                it as Boolean
                LoadingDialogs.hideLoading(1)
                Unit
            }
            14 -> {
                it as SQLiteConnection
                // Ids 14 to 18 share one shape. Each prepares a query, looks up every column index
                // by name once before the loop, and steps through the rows, building one entity
                // per row. The finally block closes the statement even when a read or a missing
                // column throws. An empty table yields an empty list. The connection itself stays
                // open for the caller.
                val _stmt: SQLiteStatement = it.prepare("SELECT * FROM CrsDefinition")
                try {
                    // getColumnIndexOrThrow fails fast if the result lacks a column, before any
                    // row is read.
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfCrsType: Int = getColumnIndexOrThrow(_stmt, "crsType")
                    val _columnIndexOfDefinition: Int = getColumnIndexOrThrow(_stmt, "definition")
                    val _result: MutableList<CrsDefinition> = mutableListOf()
                    // step returns false after the last row, which ends the loop.
                    while (_stmt.step()) {
                        val _item: CrsDefinition
                        val _tmpId: Int
                        // Integer columns come back as Long and are narrowed with toInt, which
                        // keeps only the low 32 bits, so 4294967297 would become 1.
                        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                        val _tmpName: String
                        _tmpName = _stmt.getText(_columnIndexOfName)
                        val _tmpCrsType: String
                        _tmpCrsType = _stmt.getText(_columnIndexOfCrsType)
                        val _tmpDefinition: String
                        _tmpDefinition = _stmt.getText(_columnIndexOfDefinition)
                        // Arguments are passed by position, so their order must match the
                        // CrsDefinition constructor.
                        _item = CrsDefinition(_tmpId, _tmpName, _tmpCrsType, _tmpDefinition)
                        _result.add(_item)
                    }
                    // The value of the try block becomes the branch result, and finally runs
                    // afterward without changing it.
                    _result
                } finally {
                    _stmt.close()
                }
            }
            15 -> {
                it as SQLiteConnection
                val _stmt: SQLiteStatement = it.prepare("SELECT * FROM GnssInstrumentConnectionRecord")
                try {
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
                    val _columnIndexOfIsUsb: Int = getColumnIndexOrThrow(_stmt, "isUsb")
                    val _columnIndexOfInterfaceIndex: Int = getColumnIndexOrThrow(_stmt, "interfaceIndex")
                    val _columnIndexOfInstrumentName: Int = getColumnIndexOrThrow(_stmt, "instrumentName")
                    val _result: MutableList<GnssInstrumentConnectionRecord> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: GnssInstrumentConnectionRecord
                        val _tmpId: Int
                        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                        val _tmpDeviceName: String
                        _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
                        val _tmpIsUsb: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfIsUsb).toInt()
                        // SQLite has no boolean type, so any non-zero integer reads as true: 2
                        // gives true and only 0 gives false.
                        _tmpIsUsb = _tmp != 0
                        val _tmpInterfaceIndex: Int
                        _tmpInterfaceIndex = _stmt.getLong(_columnIndexOfInterfaceIndex).toInt()
                        val _tmpInstrumentName: String
                        _tmpInstrumentName = _stmt.getText(_columnIndexOfInstrumentName)
                        _item =
                            GnssInstrumentConnectionRecord(
                                _tmpId,
                                _tmpDeviceName,
                                _tmpIsUsb,
                                _tmpInterfaceIndex,
                                _tmpInstrumentName
                            )
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            16 -> {
                it as SQLiteConnection
                // Only rows with isBuiltIn = 0 are selected, so a model returned here reads
                // isBuiltIn as false when the column holds integer 0.
                val _stmt: SQLiteStatement = it.prepare("SELECT * FROM GnssInstrumentModel WHERE isBuiltIn = 0")
                try {
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfManufacturer: Int = getColumnIndexOrThrow(_stmt, "manufacturer")
                    val _columnIndexOfInstrumentName: Int = getColumnIndexOrThrow(_stmt, "instrumentName")
                    val _columnIndexOfUsesBinaryCommands: Int =
                        getColumnIndexOrThrow(_stmt, "usesBinaryCommands")
                    val _columnIndexOfConnectCommands: Int =
                        getColumnIndexOrThrow(_stmt, "connectCommands")
                    val _columnIndexOfCloseCommands: Int =
                        getColumnIndexOrThrow(_stmt, "closeCommands")
                    val _columnIndexOfSupportsBle: Int = getColumnIndexOrThrow(_stmt, "supportsBle")
                    val _columnIndexOfSupportsBtSpp: Int =
                        getColumnIndexOrThrow(_stmt, "supportsBtSpp")
                    val _columnIndexOfSupportsUsb: Int = getColumnIndexOrThrow(_stmt, "supportsUsb")
                    val _columnIndexOfLogFileExtension: Int =
                        getColumnIndexOrThrow(_stmt, "logFileExtension")
                    // isBuiltIn is still mapped even though the WHERE clause already restricts it,
                    // because the constructor needs a value.
                    val _columnIndexOfIsBuiltIn: Int = getColumnIndexOrThrow(_stmt, "isBuiltIn")
                    val _result: MutableList<GnssInstrumentModel> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: GnssInstrumentModel
                        val _tmpId: Int
                        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                        val _tmpManufacturer: String
                        _tmpManufacturer = _stmt.getText(_columnIndexOfManufacturer)
                        val _tmpInstrumentName: String
                        _tmpInstrumentName = _stmt.getText(_columnIndexOfInstrumentName)
                        val _tmpUsesBinaryCommands: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfUsesBinaryCommands).toInt()
                        _tmpUsesBinaryCommands = _tmp != 0
                        val _tmpConnectCommands: String
                        _tmpConnectCommands = _stmt.getText(_columnIndexOfConnectCommands)
                        val _tmpCloseCommands: String
                        _tmpCloseCommands = _stmt.getText(_columnIndexOfCloseCommands)
                        val _tmpSupportsBle: Boolean
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(_columnIndexOfSupportsBle).toInt()
                        _tmpSupportsBle = _tmp_1 != 0
                        val _tmpSupportsBtSpp: Boolean
                        val _tmp_2: Int
                        _tmp_2 = _stmt.getLong(_columnIndexOfSupportsBtSpp).toInt()
                        _tmpSupportsBtSpp = _tmp_2 != 0
                        val _tmpSupportsUsb: Boolean
                        val _tmp_3: Int
                        _tmp_3 = _stmt.getLong(_columnIndexOfSupportsUsb).toInt()
                        _tmpSupportsUsb = _tmp_3 != 0
                        val _tmpLogFileExtension: String
                        _tmpLogFileExtension = _stmt.getText(_columnIndexOfLogFileExtension)
                        val _tmpIsBuiltIn: Boolean
                        val _tmp_4: Int
                        _tmp_4 = _stmt.getLong(_columnIndexOfIsBuiltIn).toInt()
                        _tmpIsBuiltIn = _tmp_4 != 0
                        // Takes eleven positional arguments, so a column added to
                        // GnssInstrumentModel needs its read and its argument slot added here in
                        // the same order.
                        _item =
                            GnssInstrumentModel(
                                _tmpId,
                                _tmpManufacturer,
                                _tmpInstrumentName,
                                _tmpUsesBinaryCommands,
                                _tmpConnectCommands,
                                _tmpCloseCommands,
                                _tmpSupportsBle,
                                _tmpSupportsBtSpp,
                                _tmpSupportsUsb,
                                _tmpLogFileExtension,
                                _tmpIsBuiltIn,
                            )
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            17 -> {
                it as SQLiteConnection
                val _stmt: SQLiteStatement = it.prepare("SELECT * FROM GnssLogFileRecord")
                try {
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
                    val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
                    val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
                    val _result: MutableList<GnssLogFileRecord> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: GnssLogFileRecord
                        val _tmpId: Long
                        // Unlike the other tables, the id and both times stay Long, so this branch
                        // does no narrowing.
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                        val _tmpFileName: String
                        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                        val _tmpStartTime: Long
                        _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                        val _tmpEndTime: Long
                        _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                        _item = GnssLogFileRecord(_tmpId, _tmpFileName, _tmpStartTime, _tmpEndTime)
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            18 -> {
                it as SQLiteConnection
                // Each row maps to NtripClientCredentials, with port and ntripVersion narrowed to
                // Int and sendGga decoded from zero or non-zero.
                val _stmt: SQLiteStatement = it.prepare("SELECT * FROM NtripClientCredentials")
                try {
                    // The column order in the table does not matter, because each index is
                    // resolved by name.
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
                    val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
                    val _columnIndexOfMountpoint: Int = getColumnIndexOrThrow(_stmt, "mountpoint")
                    val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
                    val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
                    val _columnIndexOfNtripVersion: Int = getColumnIndexOrThrow(_stmt, "ntripVersion")
                    val _columnIndexOfSendGga: Int = getColumnIndexOrThrow(_stmt, "sendGga")
                    val _result: MutableList<NtripClientCredentials> = mutableListOf()
                    while (_stmt.step()) {
                        val _item: NtripClientCredentials
                        val _tmpId: Int
                        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                        val _tmpName: String
                        _tmpName = _stmt.getText(_columnIndexOfName)
                        val _tmpAddress: String
                        _tmpAddress = _stmt.getText(_columnIndexOfAddress)
                        val _tmpPort: Int
                        _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
                        val _tmpMountpoint: String
                        _tmpMountpoint = _stmt.getText(_columnIndexOfMountpoint)
                        val _tmpUsername: String
                        _tmpUsername = _stmt.getText(_columnIndexOfUsername)
                        val _tmpPassword: String
                        _tmpPassword = _stmt.getText(_columnIndexOfPassword)
                        val _tmpNtripVersion: Int
                        _tmpNtripVersion = _stmt.getLong(_columnIndexOfNtripVersion).toInt()
                        val _tmpSendGga: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfSendGga).toInt()
                        _tmpSendGga = _tmp != 0
                        _item =
                            NtripClientCredentials(
                                _tmpId,
                                _tmpName,
                                _tmpAddress,
                                _tmpPort,
                                _tmpMountpoint,
                                _tmpUsername,
                                _tmpPassword,
                                _tmpNtripVersion,
                                _tmpSendGga,
                            )
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            // Ids 12, 19, 24 and 25 ignore the argument and return Unit.
            19 -> {
                Unit
            }
            // True for an empty string or one made only of whitespace, so "  " gives true and "a "
            // gives false.
            20 -> (it as String).isBlank()
            // Exact, case-sensitive comparison on attributeName; the next id does the same for a
            // different name.
            21 -> (it as AttributeEntry).attributeName == "template_name"
            22 -> (it as AttributeEntry).attributeName == "template_author"
            // Formats one byte as two lowercase hex digits. Formatter treats a negative Byte as
            // unsigned, so 10 gives 0a and -1 gives ff.
            23 -> (it as Byte).let { String.format("%02x", it) }
            24 -> {
                Unit
            }
            25 ->
                Unit
            // The library-internal ids (2-8, 26 and above), which nothing uses, are gone.
            else -> Unit
        }
    }
}
