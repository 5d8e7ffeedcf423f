/*
 * Gives Room's delete/update adapter one SQL text and one bind routine per table, chosen by
 * _variant. Values 0 and 1 select CrsDefinition, 2 and 3 GnssInstrumentConnectionRecord, 4 and 5
 * GnssInstrumentModel, 6 and 7 GnssLogFileRecord, and 8 and every other value
 * NtripClientCredentials. The base class's handle prepares the createQuery text, calls bind, steps
 * the statement and returns the changed-row count. Both methods must agree case by case, because
 * bind casts the entity to that variant's type and a different entity type throws
 * ClassCastException.
 */
package app.database.gnss

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

// _variant selects table and operation: even values delete, odd values update
class RecordDeleteOrUpdateAdapter(private val `_variant`: Int) : EntityDeleteOrUpdateAdapter<Any>() {
  /**
   * Deletes match on id alone. Updates set every column including id and repeat id as the last
   * parameter for the WHERE clause. Only variant 1 uses OR REPLACE, so a CrsDefinition name clash
   * removes the other row; the rest use OR ABORT and fail the statement on a unique-index clash.
   */
  protected override fun createQuery(): String = when (_variant) {
    0 -> "DELETE FROM `CrsDefinition` WHERE `id` = ?"
    1 -> "UPDATE OR REPLACE `CrsDefinition` SET `id` = ?,`name` = ?,`crsType` = ?,`definition` = ? WHERE `id` = ?"
    2 -> "DELETE FROM `GnssInstrumentConnectionRecord` WHERE `id` = ?"
    3 -> "UPDATE OR ABORT `GnssInstrumentConnectionRecord` SET `id` = ?,`deviceName` = ?,`isUsb` = ?,`interfaceIndex` = ?,`instrumentName` = ? WHERE `id` = ?"
    4 -> "DELETE FROM `GnssInstrumentModel` WHERE `id` = ?"
    5 -> "UPDATE OR ABORT `GnssInstrumentModel` SET `id` = ?,`manufacturer` = ?,`instrumentName` = ?,`usesBinaryCommands` = ?,`connectCommands` = ?,`closeCommands` = ?,`supportsBle` = ?,`supportsBtSpp` = ?,`supportsUsb` = ?,`logFileExtension` = ?,`isBuiltIn` = ? WHERE `id` = ?"
    6 -> "DELETE FROM `GnssLogFileRecord` WHERE `id` = ?"
    7 -> "UPDATE OR ABORT `GnssLogFileRecord` SET `id` = ?,`fileName` = ?,`startTime` = ?,`endTime` = ? WHERE `id` = ?"
    // Any value from 9 upward, or below 0, falls to the NtripClientCredentials update in the else
    // branch.
    8 -> "DELETE FROM `NtripClientCredentials` WHERE `id` = ?"
    else -> "UPDATE OR ABORT `NtripClientCredentials` SET `id` = ?,`name` = ?,`address` = ?,`port` = ?,`mountpoint` = ?,`username` = ?,`password` = ?,`ntripVersion` = ?,`sendGga` = ? WHERE `id` = ?"
  }

  /**
   * Parameter numbers follow the placeholder order of createQuery, so update cases bind id first
   * and again last. Example for variant 7: id 5, fileName, startTime, endTime, then 5 again fills
   * WHERE id = ?. If only the SET list is edited, the trailing index must move with it.
   */
  protected override fun bind(statement: SQLiteStatement, entity: Any) {
    when (_variant) {
      0 -> {
        val _tmpEntity: CrsDefinition = entity as CrsDefinition
        statement.bindLong(1, _tmpEntity.id.toLong())
      }
      1 -> {
        val _tmpEntity_1: CrsDefinition = entity as CrsDefinition
        statement.bindLong(1, _tmpEntity_1.id.toLong())
        statement.bindText(2, _tmpEntity_1.name)
        statement.bindText(3, _tmpEntity_1.crsType)
        statement.bindText(4, _tmpEntity_1.definition)
        statement.bindLong(5, _tmpEntity_1.id.toLong())
      }
      2 -> {
        val _tmpEntity_2: GnssInstrumentConnectionRecord = entity as GnssInstrumentConnectionRecord
        statement.bindLong(1, _tmpEntity_2.id.toLong())
      }
      3 -> {
        val _tmpEntity_3: GnssInstrumentConnectionRecord = entity as GnssInstrumentConnectionRecord
        statement.bindLong(1, _tmpEntity_3.id.toLong())
        statement.bindText(2, _tmpEntity_3.deviceName)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; every boolean column
        // in both adapters uses this mapping.
        val _tmp: Int = if (_tmpEntity_3.isUsb) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, _tmpEntity_3.interfaceIndex.toLong())
        statement.bindText(5, _tmpEntity_3.instrumentName)
        statement.bindLong(6, _tmpEntity_3.id.toLong())
      }
      4 -> {
        val _tmpEntity_4: GnssInstrumentModel = entity as GnssInstrumentModel
        statement.bindLong(1, _tmpEntity_4.id.toLong())
      }
      5 -> {
        val _tmpEntity_5: GnssInstrumentModel = entity as GnssInstrumentModel
        statement.bindLong(1, _tmpEntity_5.id.toLong())
        statement.bindText(2, _tmpEntity_5.manufacturer)
        statement.bindText(3, _tmpEntity_5.instrumentName)
        val _tmp_1: Int = if (_tmpEntity_5.usesBinaryCommands) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, _tmpEntity_5.connectCommands)
        statement.bindText(6, _tmpEntity_5.closeCommands)
        val _tmp_2: Int = if (_tmpEntity_5.supportsBle) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        val _tmp_3: Int = if (_tmpEntity_5.supportsBtSpp) 1 else 0
        statement.bindLong(8, _tmp_3.toLong())
        val _tmp_4: Int = if (_tmpEntity_5.supportsUsb) 1 else 0
        statement.bindLong(9, _tmp_4.toLong())
        statement.bindText(10, _tmpEntity_5.logFileExtension)
        val _tmp_5: Int = if (_tmpEntity_5.isBuiltIn) 1 else 0
        statement.bindLong(11, _tmp_5.toLong())
        // Parameter 12 is the WHERE id, following the 11 SET columns.
        statement.bindLong(12, _tmpEntity_5.id.toLong())
      }
      6 -> {
        val _tmpEntity_6: GnssLogFileRecord = entity as GnssLogFileRecord
        // GnssLogFileRecord.id is already a Long, so no toLong call is needed, unlike the Int ids
        // of the other tables.
        statement.bindLong(1, _tmpEntity_6.id)
      }
      7 -> {
        val _tmpEntity_7: GnssLogFileRecord = entity as GnssLogFileRecord
        statement.bindLong(1, _tmpEntity_7.id)
        statement.bindText(2, _tmpEntity_7.fileName)
        statement.bindLong(3, _tmpEntity_7.startTime)
        statement.bindLong(4, _tmpEntity_7.endTime)
        statement.bindLong(5, _tmpEntity_7.id)
      }
      8 -> {
        val _tmpEntity_8: NtripClientCredentials = entity as NtripClientCredentials
        statement.bindLong(1, _tmpEntity_8.id.toLong())
      }
      else -> {
        // Reached for 9 and every value outside 0 to 8, so an entity of another type passed with
        // such a variant fails the cast here.
        val _tmpEntity_9: NtripClientCredentials = entity as NtripClientCredentials
        statement.bindLong(1, _tmpEntity_9.id.toLong())
        statement.bindText(2, _tmpEntity_9.name)
        statement.bindText(3, _tmpEntity_9.address)
        statement.bindLong(4, _tmpEntity_9.port.toLong())
        statement.bindText(5, _tmpEntity_9.mountpoint)
        statement.bindText(6, _tmpEntity_9.username)
        statement.bindText(7, _tmpEntity_9.password)
        statement.bindLong(8, _tmpEntity_9.ntripVersion.toLong())
        val _tmp_6: Int = if (_tmpEntity_9.sendGga) 1 else 0
        statement.bindLong(9, _tmp_6.toLong())
        statement.bindLong(10, _tmpEntity_9.id.toLong())
      }
    }
  }
}
