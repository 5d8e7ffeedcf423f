package app.database.gnss

import androidx.sqlite.SQLiteConnection

/**
 * Runs as a plain function of a connection, so the caller decides which connection the delete or
 * update uses.
 */
internal class StatementRunner(
    val dao: NtripDao_Impl,
    val credentials: NtripClientCredentials,
    val variant: Int
) : Function1<SQLiteConnection, Unit> {

    override fun invoke(connection: SQLiteConnection): Unit {

        // Variant 0 runs the delete adapter, any other variant the update adapter
        when (variant) {
            0 -> dao.deleteAdapter.handle(connection, credentials)
            else -> dao.updateAdapter.handle(connection, credentials)
        }
    }
}
