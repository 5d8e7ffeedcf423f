/*
 * Wraps one project's SQLite database. Construction opens it, either as a standalone file in the
 * projects directory or inside a per-project folder, and publishes the stored coordinate reference
 * system through projection. The external flag set while opening decides every path helper, so
 * those paths are only meaningful after open has run. Most write and query helpers log or print
 * exceptions instead of throwing. Callers pair the transaction wrappers as beginTransaction,
 * setTransactionSuccessful, endTransaction. Settings such as crs and locked are stored as
 * attr/value rows in project_info.
 */
package app.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.data.model.AttributeEntry
import app.data.model.AttributeValue
import app.geo.GeoUtils
import app.gnss.AppUtils
import app.io.getStringColumn
import app.project.db.ProjectDatabaseHelper
import crs.Crs
import crs.UtmAutoCrs
import java.io.File

class ProjectDatabase(var projectName: String,isReadOnly:Boolean) {

    lateinit var db: SQLiteDatabase
    /**
     * Set with postValue, so it can be updated from any thread; observers receive the value later
     * on the main thread.
     */
    val projection = MutableLiveData<Crs>()
    /**
     * True when a file named after the project sits directly in the projects directory; assigned
     * in open.
     */
    var external = false

    init {
        // Starts with attempt 0 so the lateinit db is assigned before any other member touches it.
        open(0,isReadOnly)
    }

    // Returns the first column of the first row, or defaultValue if there is no row
    fun queryInt(
        sql: String,
        args: Array<String>? = null,
        defaultValue: Int = 0
    ): Int {

        // Null and empty args both become an empty array, so the query always gets a non-null
        // argument array.
        val cursor = if (args.isNullOrEmpty()) {
            rawQueryWithArgs(sql, emptyArray())
        } else {
            rawQueryWithArgs(sql, args)
        }

        if (cursor == null) {
            return 0
        }

        // Example: SELECT COUNT(*) FROM t yields one row, so its count is returned; a query
        // matching no rows returns defaultValue.
        if (cursor.moveToFirst()) {
            val value = cursor.getInt(0)
            cursor.close()
            return value
        }

        cursor.close()
        return defaultValue
    }

    fun beginTransaction() {
        try {
            db.beginTransaction()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun close(){
        db.close()
    }

    fun delete(table:String,where:String?,whereArgs:Array<String>?){
        try {
            Log.w("DB_UPDATE","DELETE $table $where ${whereArgs?.joinToString(",")}")
            db.delete(table,where,whereArgs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun endTransaction() {
        try {
            db.endTransaction()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Without bind values the SQL runs as is; otherwise the values fill its placeholders in order.
     * Exceptions are discarded, so the caller gets no failure signal.
     */
    fun execute(sql: String, os: Array<Any>?) {
        try{
            if(os.isNullOrEmpty()){
                db.execSQL(sql)
            }else {
                db.execSQL(sql, os)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Collects photo files plus attribute values of media type, each resolved against getMediaDir.
     * Files absent on disk are skipped, and a path referenced twice is added twice.
     */
    fun getMediaFiles(): ArrayList<File> {
        Log.e("EXPORT", "Getting Media Files")
        val mediaFiles = ArrayList< File>()
        val photos = ProjectHelper.getPhotos(this)
        for(photo in photos){
            val file = File(getMediaDir(),photo.photoPath)
            if(file.exists()){
                mediaFiles.add(file)
            }
        }

        val attributeValues = ArrayList< AttributeValue>()
        val cursor = rawQuery("SELECT * FROM attribute_values")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val uuid = cursor.getStringColumn("item_id")
                    val attributeName = cursor.getStringColumn("field_id")
                    // An unrecognised data type falls back to Text, so that value is never treated
                    // as media.
                    val attrType = AppUtils.findIconType(cursor.getStringColumn("data_type"))?: AttributeType.Text
                    val value = cursor.getStringColumn("value").trim()
                    attributeValues.add(AttributeValue(uuid, attributeName, attrType, value))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        val gridItems = ArrayList< AttributeValue>()
        for (attr in attributeValues) {
            if(attr.dataType.isMedia()){
                gridItems.add(attr)
            }
        }
        for(item in gridItems){
            val file = File(getMediaDir(),item.value)
            if(file.exists()){
                mediaFiles.add(file)
            }
        }

        return mediaFiles
    }

    /**
     * Returns null instead of throwing on a failed query; callers must null-check and close the
     * cursor.
     */
    fun rawQuery(string: String): Cursor? {
        try {
            return db.rawQuery(string, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun rawQueryWithArgs(s: String, args:Array<String>): Cursor? {
        try {
            return db.rawQuery(s, args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    /**
     * External projects are named after the project; internal ones always use database.swm2 inside
     * their own folder.
     */
    fun getDatabaseFile():File{
        if(external){
            return File(StorageDirs.projectsDir, "$projectName.swm2")
        }else {
            return File(getProjectDir(), "database.swm2")
        }
    }
    /**
     * Every external project shares one Photos folder in the cache directory.
     */
    fun getMediaDir(): File {
        if(external){
            return File(StorageDirs.defaultCacheDir, "Photos")
        }else {
            return File(getProjectDir(), "Media")
        }
    }

    fun getProjectDir(): File {
        if(external){
            return StorageDirs.projectsDir
        }else {
            return File(StorageDirs.projectsDir, projectName)
        }
    }

    fun insert(table: String, values: ContentValues) {
        try {
            Log.w("DB_UPDATE","INSERT $table $values")
            db.insert(table, null, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With CONFLICT_REPLACE, a row that violates a unique constraint is removed and the new row is
     * inserted.
     */
    fun insertReplace(table: String, values: ContentValues) {
        try {
            db.insertWithOnConflict(table,null,values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns whether the first project_info row with attr locked has the exact value true; any
     * other value, or no such row, means unlocked.
     */
    fun isLocked(): Boolean {
        val  attributeEntries = ArrayList<AttributeEntry>()
        val cursor = rawQuery("SELECT * FROM project_info")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val entry = AttributeEntry(cursor.getStringColumn("attr"),cursor.getStringColumn("value"))
                    attributeEntries.add(entry)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        for(entry in attributeEntries){
            if(entry.attributeName=="locked"){
                return entry.value=="true"
            }
        }

        return false
    }

    // Opens the project database, retrying on failure before giving up
    fun open(tryCount:Int, isReadOnly: Boolean) {
        try {
            val externalFile = File(StorageDirs.projectsDir, "$projectName.swm2")
            // This check must come before any path helper, because each helper branches on
            // external.
            external = externalFile.exists()
            if(!external){
                //Create directories if not exist
                getProjectDir().mkdirs()
                getMediaDir().mkdirs()
            }
            val databaseHelper = ProjectDatabaseHelper(ProjectHelper.getAppContext(),getDatabaseFile().absolutePath,null,116,1)
            if(isReadOnly){
                db = databaseHelper.readableDatabase
            }else {
                db = databaseHelper.writableDatabase
                db.disableWriteAheadLogging()
                db.rawQuery("pragma journal_mode=memory;",null).close()
            }

        } catch (e: Exception) {
            Toast.makeText(ProjectHelper.getAppContext(),"Error loading project '$projectName'",Toast.LENGTH_LONG).show()
            if(tryCount>5){
                throw e
            }
            open(tryCount+1,isReadOnly)
        }

        val  attributeEntries = ArrayList<AttributeEntry>()
        val cursor = rawQuery("SELECT * FROM project_info")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val attr = cursor.getStringColumn("attr")
                    val value = cursor.getStringColumn("value")
                    val entry = AttributeEntry(attr,value)
                    attributeEntries.add(entry)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        var proj = ""
        // If several crs rows exist, the last one read wins.
        for(entry in attributeEntries) {
            if (entry.attributeName == "crs") {
                proj = entry.value
            }
        }

        val crs = GeoUtils.parseCrs(proj)
        // Falls back to UtmAutoCrs when parsing yields null.
        val defaultProj = crs ?: UtmAutoCrs()
        projection.postValue(defaultProj)
    }

    fun setProjection(crs : Crs) {
        val json = crs.toJson()
        // Deleting first removes every existing crs row, so exactly one remains even if attr has
        // no unique constraint.
        delete("project_info", "attr=?", arrayOf("crs"))

        val values = ContentValues()
        values.put("attr","crs")
        values.put("value",json)
        insertReplace("project_info",values)
        projection.postValue(crs)
    }

    fun setTransactionSuccessful() {
        try {
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * uuidArgs must hold exactly one value for the single uuid=? placeholder.
     */
    fun updateByUuid(tableName: String, values: ContentValues, uuidArgs: Array<String>) {
        try {
            Log.w("DB_UPDATE","UPDATE $tableName uuid=? ${uuidArgs.joinToString(",")}")
            db.update(tableName, values, "uuid=?", uuidArgs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
