/*
 * Gives Room's insert adapter an INSERT statement and a matching bind routine per table. The base
 * class prepares the createQuery text, calls bind and steps the statement; insertAndReturnId also
 * returns the new rowid. Every statement binds id through nullif(?, 0), so an entity built with id
 * 0 inserts NULL and SQLite assigns the next rowid, while a nonzero id is stored as given.
 */
package app.database.gnss

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// _variant selects the table: 0 CrsDefinition, 1 GnssInstrumentConnectionRecord, 2 GnssInstrumentModel,
// 3 GnssLogFileRecord, anything else NtripClientCredentials
class RecordInsertAdapter(private val `_variant`: Int) : EntityInsertAdapter<Any>() {
  /**
   * Every table but GnssLogFileRecord uses OR ABORT, so a unique-index clash, such as a repeated
   * CrsDefinition name, fails the insert. GnssLogFileRecord uses OR REPLACE, so a repeated
   * fileName deletes the older row before the new one goes in.
   */
  protected override fun createQuery(): String = when (_variant) {
    0 -> "INSERT OR ABORT INTO `CrsDefinition` (`id`,`name`,`crsType`,`definition`) VALUES (nullif(?, 0),?,?,?)"
    1 -> "INSERT OR ABORT INTO `GnssInstrumentConnectionRecord` (`id`,`deviceName`,`isUsb`,`interfaceIndex`,`instrumentName`) VALUES (nullif(?, 0),?,?,?,?)"
    2 -> "INSERT OR ABORT INTO `GnssInstrumentModel` (`id`,`manufacturer`,`instrumentName`,`usesBinaryCommands`,`connectCommands`,`closeCommands`,`supportsBle`,`supportsBtSpp`,`supportsUsb`,`logFileExtension`,`isBuiltIn`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"
    3 -> "INSERT OR REPLACE INTO `GnssLogFileRecord` (`id`,`fileName`,`startTime`,`endTime`) VALUES (nullif(?, 0),?,?,?)"
    else -> "INSERT OR ABORT INTO `NtripClientCredentials` (`id`,`name`,`address`,`port`,`mountpoint`,`username`,`password`,`ntripVersion`,`sendGga`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"
  }

  /**
   * Parameters are bound in the column order of createQuery, and unlike the update adapter there
   * is no trailing WHERE id. Example: variant 3 with id 0, startTime 1000 and endTime 2000 binds
   * 0, the fileName, 1000 and 2000, and nullif turns the 0 into NULL.
   */
  protected override fun bind(statement: SQLiteStatement, entity: Any) {
    when (_variant) {
      0 -> {
        val _tmpEntity: CrsDefinition = entity as CrsDefinition
        statement.bindLong(1, _tmpEntity.id.toLong())
        statement.bindText(2, _tmpEntity.name)
        statement.bindText(3, _tmpEntity.crsType)
        statement.bindText(4, _tmpEntity.definition)
      }
      1 -> {
        val _tmpEntity_1: GnssInstrumentConnectionRecord = entity as GnssInstrumentConnectionRecord
        statement.bindLong(1, _tmpEntity_1.id.toLong())
        statement.bindText(2, _tmpEntity_1.deviceName)
        // Booleans go in as 1 or 0, the same mapping the update adapter uses.
        val _tmp: Int = if (_tmpEntity_1.isUsb) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, _tmpEntity_1.interfaceIndex.toLong())
        statement.bindText(5, _tmpEntity_1.instrumentName)
      }
      2 -> {
        val _tmpEntity_2: GnssInstrumentModel = entity as GnssInstrumentModel
        statement.bindLong(1, _tmpEntity_2.id.toLong())
        statement.bindText(2, _tmpEntity_2.manufacturer)
        statement.bindText(3, _tmpEntity_2.instrumentName)
        val _tmp_1: Int = if (_tmpEntity_2.usesBinaryCommands) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, _tmpEntity_2.connectCommands)
        statement.bindText(6, _tmpEntity_2.closeCommands)
        val _tmp_2: Int = if (_tmpEntity_2.supportsBle) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        val _tmp_3: Int = if (_tmpEntity_2.supportsBtSpp) 1 else 0
        statement.bindLong(8, _tmp_3.toLong())
        val _tmp_4: Int = if (_tmpEntity_2.supportsUsb) 1 else 0
        statement.bindLong(9, _tmp_4.toLong())
        statement.bindText(10, _tmpEntity_2.logFileExtension)
        val _tmp_5: Int = if (_tmpEntity_2.isBuiltIn) 1 else 0
        statement.bindLong(11, _tmp_5.toLong())
      }
      3 -> {
        val _tmpEntity_3: GnssLogFileRecord = entity as GnssLogFileRecord
        statement.bindLong(1, _tmpEntity_3.id)
        statement.bindText(2, _tmpEntity_3.fileName)
        statement.bindLong(3, _tmpEntity_3.startTime)
        statement.bindLong(4, _tmpEntity_3.endTime)
      }
      else -> {
        val _tmpEntity_4: NtripClientCredentials = entity as NtripClientCredentials
        statement.bindLong(1, _tmpEntity_4.id.toLong())
        statement.bindText(2, _tmpEntity_4.name)
        statement.bindText(3, _tmpEntity_4.address)
        statement.bindLong(4, _tmpEntity_4.port.toLong())
        statement.bindText(5, _tmpEntity_4.mountpoint)
        statement.bindText(6, _tmpEntity_4.username)
        statement.bindText(7, _tmpEntity_4.password)
        statement.bindLong(8, _tmpEntity_4.ntripVersion.toLong())
        val _tmp_6: Int = if (_tmpEntity_4.sendGga) 1 else 0
        statement.bindLong(9, _tmp_6.toLong())
      }
    }
  }
}
