/*
 * Describes to Room how to create, drop, open and check the SQLite schema for five tables at
 * schema version 5. For a new database, createAllTables builds the tables and writes the identity
 * hash into room_master_table. On each open, onOpen starts change tracking on the owning database.
 * Around a migration, onPreMigrate clears FTS sync triggers first, and onValidateSchema then
 * compares each live table with its expected column list, stopping at the first mismatch. The
 * CREATE statements, the validation column lists and the stored hash must change together whenever
 * a table changes, or onValidateSchema reports a mismatch.
 */
package app.database.gnss

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import np.com.softwel.swmaps.appdatabase.AppDatabase_Impl

/**
 * The three arguments to RoomOpenDelegate are the schema version and two identity hashes. The
 * first hash must equal the value written into room_master_table in createAllTables, because Room
 * compares the stored value with it when opening.
 */
internal class AppDatabaseOpenDelegate(
    val database: AppDatabase_Impl
) : RoomOpenDelegate(5, "ba9f554696f5abb7dc6719f9cca5db18", "73647dc98c4d0c83f9af7f7d634f67e5") {
    /**
     * Called for a new database and after dropAllTables during a destructive reset. Each statement
     * uses IF NOT EXISTS, so running it against tables that already exist does nothing instead of
     * failing.
     */
    override fun createAllTables(connection: SQLiteConnection) {
        // Flags such as usesBinaryCommands and supportsBle are stored as INTEGER. Every column is
        // NOT NULL, so each insert must supply a value for all of them. Because id is
        // AUTOINCREMENT, SQLite never reuses the id of a deleted row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GnssInstrumentModel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `manufacturer` TEXT NOT NULL, `instrumentName` TEXT NOT NULL, `usesBinaryCommands` INTEGER NOT NULL, `connectCommands` TEXT NOT NULL, `closeCommands` TEXT NOT NULL, `supportsBle` INTEGER NOT NULL, `supportsBtSpp` INTEGER NOT NULL, `supportsUsb` INTEGER NOT NULL, `logFileExtension` TEXT NOT NULL, `isBuiltIn` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `NtripClientCredentials` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `port` INTEGER NOT NULL, `mountpoint` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `ntripVersion` INTEGER NOT NULL, `sendGga` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GnssInstrumentConnectionRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceName` TEXT NOT NULL, `isUsb` INTEGER NOT NULL, `interfaceIndex` INTEGER NOT NULL, `instrumentName` TEXT NOT NULL)")
        // startTime and endTime are plain INTEGER columns; the schema does not fix their unit or
        // require endTime to be at least startTime.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GnssLogFileRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CrsDefinition` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `crsType` TEXT NOT NULL, `definition` TEXT NOT NULL)")
        // room_master_table holds the identity hash. INSERT OR REPLACE on the fixed id 42 keeps it
        // to a single row, even when this method runs again after a reset.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba9f554696f5abb7dc6719f9cca5db18')")
    }

    /**
     * Removes the five entity tables so that createAllTables can rebuild them from scratch.
     * room_master_table is not dropped here; its hash row is overwritten by the next
     * createAllTables.
     */
    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `GnssInstrumentModel`")
        connection.execSQL("DROP TABLE IF EXISTS `NtripClientCredentials`")
        connection.execSQL("DROP TABLE IF EXISTS `GnssInstrumentConnectionRecord`")
        connection.execSQL("DROP TABLE IF EXISTS `GnssLogFileRecord`")
        connection.execSQL("DROP TABLE IF EXISTS `CrsDefinition`")
    }

    /**
     * No extra work follows table creation, so a new database starts with all five tables empty.
     */
    override fun onCreate(connection: SQLiteConnection) {
    }

    /**
     * Passes the open connection to the database so its invalidation tracker can watch these
     * tables for writes. Observers of query results depend on this running on every open.
     */
    override fun onOpen(connection: SQLiteConnection) {
        database.initInvalidationTracker(connection)
    }

    /**
     * Drops FTS sync triggers before any migration runs, so migrations start without them. None of
     * the CREATE statements here defines an FTS table.
     */
    override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
    }

    /**
     * Nothing runs after migrations. Any repair needed must happen inside the migrations
     * themselves, before onValidateSchema checks the result.
     */
    override fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * For each table in turn, builds the expected TableInfo, reads the actual one from the
     * connection and compares the two. At the first difference it returns a failed result naming
     * that table, and later tables are not checked. The empty foreign-key and index sets mean a
     * table must have no foreign keys and no indices to pass.
     */
    override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsGnssInstrumentModel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, not-null flag, primary-key position,
        // default value and origin. Position 1 makes id the only primary-key column, and 0 marks
        // every other column as outside the key. The null default matches the CREATE statement,
        // which declares none.
        _columnsGnssInstrumentModel.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("manufacturer", TableInfo.Column("manufacturer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("instrumentName", TableInfo.Column("instrumentName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("usesBinaryCommands", TableInfo.Column("usesBinaryCommands", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("connectCommands", TableInfo.Column("connectCommands", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("closeCommands", TableInfo.Column("closeCommands", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("supportsBle", TableInfo.Column("supportsBle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("supportsBtSpp", TableInfo.Column("supportsBtSpp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("supportsUsb", TableInfo.Column("supportsUsb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("logFileExtension", TableInfo.Column("logFileExtension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentModel.put("isBuiltIn", TableInfo.Column("isBuiltIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGnssInstrumentModel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGnssInstrumentModel: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGnssInstrumentModel: TableInfo = TableInfo("GnssInstrumentModel", _columnsGnssInstrumentModel, _foreignKeysGnssInstrumentModel, _indicesGnssInstrumentModel)
        val _existingGnssInstrumentModel: TableInfo = TableInfo.read(connection, "GnssInstrumentModel")
        // Equality covers the table name, columns, foreign keys and indices. A column present in
        // SQL but missing from the map above fails here, and so does a changed type affinity,
        // nullability or primary-key position.
        if (!_infoGnssInstrumentModel.equals(_existingGnssInstrumentModel)) {
            // The message gives the table name and its entity class, then both structures, so the
            // two can be compared directly when a migration goes wrong.
            return RoomOpenDelegate.ValidationResult(false, "GnssInstrumentModel(np.com.softwel.swmaps.appdatabase.GnssInstrumentModel).\n"
                    + " Expected:\n" + _infoGnssInstrumentModel + "\n" + " Found:\n" + _existingGnssInstrumentModel)
        }
        // Same check for NtripClientCredentials: port, ntripVersion and sendGga are INTEGER, and
        // all nine columns are not-null, matching its CREATE statement.
        val _columnsNtripClientCredentials: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNtripClientCredentials.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("mountpoint", TableInfo.Column("mountpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("password", TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("ntripVersion", TableInfo.Column("ntripVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNtripClientCredentials.put("sendGga", TableInfo.Column("sendGga", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNtripClientCredentials: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNtripClientCredentials: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNtripClientCredentials: TableInfo = TableInfo("NtripClientCredentials", _columnsNtripClientCredentials, _foreignKeysNtripClientCredentials, _indicesNtripClientCredentials)
        val _existingNtripClientCredentials: TableInfo = TableInfo.read(connection, "NtripClientCredentials")
        if (!_infoNtripClientCredentials.equals(_existingNtripClientCredentials)) {
            return RoomOpenDelegate.ValidationResult(false, "NtripClientCredentials(np.com.softwel.swmaps.appdatabase.NtripClientCredentials).\n"
                    + " Expected:\n" + _infoNtripClientCredentials + "\n" + " Found:\n" +
                    _existingNtripClientCredentials)
        }
        // Same check for GnssInstrumentConnectionRecord: isUsb and interfaceIndex are INTEGER, and
        // its five columns must match the CREATE statement exactly.
        val _columnsGnssInstrumentConnectionRecord: MutableMap<String, TableInfo.Column> =
                mutableMapOf()
        _columnsGnssInstrumentConnectionRecord.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentConnectionRecord.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentConnectionRecord.put("isUsb", TableInfo.Column("isUsb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentConnectionRecord.put("interfaceIndex", TableInfo.Column("interfaceIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssInstrumentConnectionRecord.put("instrumentName", TableInfo.Column("instrumentName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGnssInstrumentConnectionRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGnssInstrumentConnectionRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGnssInstrumentConnectionRecord: TableInfo = TableInfo("GnssInstrumentConnectionRecord", _columnsGnssInstrumentConnectionRecord, _foreignKeysGnssInstrumentConnectionRecord, _indicesGnssInstrumentConnectionRecord)
        val _existingGnssInstrumentConnectionRecord: TableInfo = TableInfo.read(connection, "GnssInstrumentConnectionRecord")
        if (!_infoGnssInstrumentConnectionRecord.equals(_existingGnssInstrumentConnectionRecord)) {
            return RoomOpenDelegate.ValidationResult(false, "GnssInstrumentConnectionRecord(np.com.softwel.swmaps.appdatabase.GnssInstrumentConnectionRecord).\n"
                    + " Expected:\n" + _infoGnssInstrumentConnectionRecord + "\n" + " Found:\n" +
                    _existingGnssInstrumentConnectionRecord)
        }
        // Same check for GnssLogFileRecord: its four columns, with startTime and endTime as
        // INTEGER.
        val _columnsGnssLogFileRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGnssLogFileRecord.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssLogFileRecord.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssLogFileRecord.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGnssLogFileRecord.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGnssLogFileRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGnssLogFileRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGnssLogFileRecord: TableInfo = TableInfo("GnssLogFileRecord", _columnsGnssLogFileRecord, _foreignKeysGnssLogFileRecord, _indicesGnssLogFileRecord)
        val _existingGnssLogFileRecord: TableInfo = TableInfo.read(connection, "GnssLogFileRecord")
        if (!_infoGnssLogFileRecord.equals(_existingGnssLogFileRecord)) {
            return RoomOpenDelegate.ValidationResult(false, "GnssLogFileRecord(np.com.softwel.swmaps.appdatabase.GnssLogFileRecord).\n"
                    + " Expected:\n" + _infoGnssLogFileRecord + "\n" + " Found:\n" + _existingGnssLogFileRecord)
        }
        // Same check for CrsDefinition, the last table: name, crsType and definition are not-null
        // TEXT columns.
        val _columnsCrsDefinition: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCrsDefinition.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrsDefinition.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrsDefinition.put("crsType", TableInfo.Column("crsType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrsDefinition.put("definition", TableInfo.Column("definition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCrsDefinition: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCrsDefinition: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCrsDefinition: TableInfo = TableInfo("CrsDefinition", _columnsCrsDefinition, _foreignKeysCrsDefinition, _indicesCrsDefinition)
        val _existingCrsDefinition: TableInfo = TableInfo.read(connection, "CrsDefinition")
        if (!_infoCrsDefinition.equals(_existingCrsDefinition)) {
            return RoomOpenDelegate.ValidationResult(false, "CrsDefinition(np.com.softwel.swmaps.appdatabase.CrsDefinition).\n"
                    + " Expected:\n" + _infoCrsDefinition + "\n" + " Found:\n" + _existingCrsDefinition)
        }
        // Reached only when all five tables matched their expected structure. The null message
        // goes with a successful result.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
