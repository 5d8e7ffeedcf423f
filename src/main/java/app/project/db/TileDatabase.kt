/*
 * Keeps a per-name SQLite file in the cache directory through ProjectDatabaseHelper, and creates
 * that directory when the helper is built. Callers open database from helper themselves. close
 * releases it and clears the field, so it can be opened again later.
 */
package app.project.db

import android.database.sqlite.SQLiteDatabase
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import java.io.Closeable
import java.io.File

class TileDatabase (uniqueName:String) : Closeable {

    val helper: ProjectDatabaseHelper = ProjectDatabaseHelper(
        ProjectHelper.getAppContext(),
        File(
            StorageDirs.cacheDir,
            "${uniqueName}.db"
        ).absolutePath,
        null,
        1,
        0
    ).apply {
        if (!StorageDirs.cacheDir.exists()) {
            StorageDirs.cacheDir.mkdirs()
        }
    }

    var database: SQLiteDatabase? = null

    override fun close() {
        database?.let { db ->
            db.close()
            database = null
        }
    }
}
