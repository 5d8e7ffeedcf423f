/*
 * Wraps one project file, either as a bare path taken from an ExternalLayer or as an open writable
 * SQLite database created or migrated through ProjectDbHelper. Only the Context constructor opens
 * a database, so database stays null in the path-only mode.
 */
package app.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.data.model.ExternalLayer
import app.io.getStringColumn
import java.io.File

/**
 * ProjectStore — wraps a project database. Two modes:
 *  - Editable: opens the SQLite database.
 *  - Readonly: holds just the file path, via the ExternalLayer constructor.
 */
class ProjectStore {

    val file: File
    /**
     * Null unless the Context constructor was used; getTriggerNames then returns an empty list.
     */
    var database: SQLiteDatabase? = null

    constructor(layer: ExternalLayer) {
        file = File(layer.fullPath)
    }

    constructor(c: Context, file: File) {
        // Must be assigned before the helper opens the database, because onCreate reads
        // store.file.
        this.file = file
        val dbHelper = ProjectDbHelper(this, c, file)
        database = dbHelper.writableDatabase
        database!!.rawQuery("pragma journal_mode=memory;", null).close()
    }

    fun getTriggerNames(): ArrayList<String> {
        val names = ArrayList<String>()
        val db = database ?: return names
        // Trigger rows in sqlite_master hold the trigger name in the "name" column.
        val c: Cursor = db.rawQuery("select * from sqlite_master where type = 'trigger';", arrayOf())
        if( c.moveToFirst() ){
            do{
                val nm = getStringColumn(c,"name")
                names.add(nm)
            }while( c.moveToNext() )
        }
        c.close()
        return names
    }


}
