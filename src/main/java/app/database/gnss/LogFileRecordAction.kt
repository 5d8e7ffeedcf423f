/*
 * Wraps one write on a GnssLogFileRecord as a connection callback for performBlocking, choosing
 * the DAO's delete, update or insert adapter.
 */
package app.database.gnss

import androidx.sqlite.SQLiteConnection

// variant 0 deletes, 1 updates, anything else inserts and returns the new row id
class LogFileRecordAction(
  private val dao: GnssLogFileRecordDaoImpl,
  private val entity: GnssLogFileRecord,
  private val variant: Int,
) : (SQLiteConnection) -> Any? {
  public override fun invoke(connection: SQLiteConnection): Any? = when (variant) {
    0 -> {
      dao.__deleteAdapterOfGnssLogFileRecord.handle(connection, entity)
      // Unit gives each write-only branch a value of the declared Any? type; only the insert
      // branch carries a real result.
      Unit
    }
    1 -> {
      dao.__updateAdapterOfGnssLogFileRecord.handle(connection, entity)
      Unit
    }
    else -> {
      dao.__insertAdapterOfGnssLogFileRecord.insertAndReturnId(connection, entity)
    }
  }
}
