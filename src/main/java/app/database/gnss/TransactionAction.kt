/*
 * Wraps a single delete or insert of a GnssInstrumentModel as a connection callback, using the
 * adapters held by GnssInstrumentModelDaoImpl. A delete matches on id only.
 */
package app.database.gnss

import androidx.sqlite.SQLiteConnection

// variant 0 deletes the model, any other variant inserts it
class TransactionAction(
  private val dao: GnssInstrumentModelDaoImpl,
  private val entity: GnssInstrumentModel,
  private val variant: Int,
) : (SQLiteConnection) -> Unit {
  public override fun invoke(connection: SQLiteConnection) {
    when (variant) {
      // Any nonzero variant inserts with OR ABORT, so a repeated instrumentName throws.
      0 -> dao.__deleteAdapterOfGnssInstrumentModel.handle(connection, entity)
      else -> dao.__insertAdapterOfGnssInstrumentModel.insert(connection, entity)
    }
  }
}
