/*
 * Builds and migrates the SQLite schema of one project file, with tables for points, polylines,
 * tracks, photos, map layers, shapefile styles, attributes and project info. SQLiteOpenHelper
 * calls onCreate for a file with no schema and onUpgrade when the stored version is below
 * DB_VERSION. onCreate reads store.file to name the project, so the owning store's file must be
 * set before the database is first opened.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.callbacks.FileUtils
import java.io.File

/* When the database changes
 *   Update DB_VERSION.
 *   Update onUpgrade() to fix up old databases.
 */

class ProjectDbHelper(val store: ProjectStore, context: Context, file: File) : SQLiteOpenHelper(context, file.absolutePath, null, DB_VERSION){

    companion object {
        // Database Version
        private const val DB_VERSION = 20
    }


    /**
     * Creates every table at the current schema, then seeds project_info with two rows, the
     * project name and chInterval.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE project_info(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);")

        db.execSQL("CREATE TABLE points(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, lat NUMBER,lon NUMBER,elv NUMBER,layer TEXT,description TEXT,time NUMBER, start_time NUMBER);")

        db.execSQL("CREATE TABLE layers(name TEXT,srcType TEXT,filename TEXT,z_index NUMBER,active NUMBER,path TEXT,cache NUMBER,sw_origin NUMBER);")

        db.execSQL("CREATE TABLE polylines(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, name TEXT,layer TEXT,description TEXT,closed INTEGER)")

        db.execSQL("CREATE TABLE polyline_points(line_id INTEGER,seq INTEGER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER, start_time NUMBER)")

        db.execSQL("CREATE TABLE photos(id INTEGER PRIMARY KEY AUTOINCREMENT,lat NUMBER,lon NUMBER,elv NUMBER,description TEXT,filename TEXT);")

        db.execSQL("CREATE TABLE tracks(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,color INTEGER,description TEXT)")

        db.execSQL("CREATE TABLE track_points(line_id INTEGER,seq INTEGER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER)")

        //shp_style
        db.execSQL("CREATE TABLE shp_style(layername TEXT,field TEXT,value TEXT,point_shape TEXT,point_color INTEGER,line_color INTEGER,polygon_color INTEGER,line_width INTEGER,label_field TEXT)")

        //attribute_fields
        db.execSQL("CREATE TABLE attribute_fields(item_layer TEXT,field TEXT, data_type TEXT,field_choices TEXT);")

        //attribute_data
        db.execSQL("CREATE TABLE attribute_data(item_id INTEGER,field TEXT, data_type TEXT, value TEXT,item_layer TEXT);")

        // data_layers
        db.execSQL("CREATE TABLE data_layers(name TEXT,data_type TEXT, point_shape TEXT,point_color INTEGER,line_color INTEGER,polygon_color INTEGER,line_width INTEGER,active INTEGER,drawn INTEGER,label_field TEXT);")

        // project_attributes
        db.execSQL("CREATE TABLE project_attributes(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);")

        //project_info entries
        var cv = ContentValues()
        cv.put("attr","ProjectName")
        // The name comes from the file, e.g. a file "survey.db" gives the name "survey".
        cv.put("value",store.file.nameWithoutExtension)
        db.insert("project_info",null, cv)

        cv = ContentValues()
        cv.put("attr","chInterval")
        // The value column has TEXT affinity, so SQLite stores this number as the text "50".
        cv.put("value",50)
        db.insert("project_info",null, cv)

    }

    /**
     * The version checks are separate ifs, not else-ifs, so they run cumulatively: a database at
     * version 12 runs the steps for 13, 14, 15, 16, 19 and 20 in that order. Each step can
     * therefore assume the earlier ones have run. Versions 17 and 18 add no step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // called if DB_VERSION is greater than the version stored in the database

        // Very old DBs are backed up and recreated from scratch.
        if( oldVersion < 6 ){
            try{
                // Copies the file to the same path with "-backup" appended; a failed copy is
                // ignored so the reset still happens.
                FileUtils.copyFile(File(db.path), File(db.path + "-backup"))
            }catch(ex: Exception){
            }
            // Delete tables
            db.execSQL("DROP TABLE IF EXISTS project_info;")
            db.execSQL("DROP TABLE IF EXISTS points;")
            db.execSQL("DROP TABLE IF EXISTS layers;")
            db.execSQL("DROP TABLE IF EXISTS polylines;")
            db.execSQL("DROP TABLE IF EXISTS polyline_points;")
            db.execSQL("DROP TABLE IF EXISTS tracks;")
            db.execSQL("DROP TABLE IF EXISTS track_points;")
            db.execSQL("DROP TABLE IF EXISTS shp_style;")
            db.execSQL("DROP TABLE IF EXISTS photos;")
            db.execSQL("DROP TABLE IF EXISTS attribute_data;")
            db.execSQL("DROP TABLE IF EXISTS attribute_fields;")
            db.execSQL("DROP TABLE IF EXISTS data_layers;")
            // Recreate tables
            onCreate(db)
            // onCreate has already built the current schema, so the incremental steps below must
            // not run on top of it.
            return
        }
        if( oldVersion < 7 ){
            // Rebuilding the table discards every existing attribute field definition.
            db.execSQL("DROP TABLE IF EXISTS attribute_fields;")
            db.execSQL("CREATE TABLE attribute_fields(item_layer TEXT,field TEXT, data_type TEXT,field_choices TEXT);")
        }
        if( oldVersion < 8 ){
            // As with attribute_fields, all existing attribute values are lost here.
            db.execSQL("DROP TABLE IF EXISTS attribute_data")
            db.execSQL("CREATE TABLE attribute_data(item_id INTEGER,field TEXT, data_type TEXT, value TEXT,item_layer TEXT);")
        }

        // ADD COLUMN leaves existing rows with NULL in the new column.
        if( oldVersion < 9 ){
            // Add Time columns
            db.execSQL("ALTER TABLE polyline_points ADD COLUMN time NUMBER;")
            db.execSQL("ALTER TABLE track_points ADD COLUMN time NUMBER;")
            db.execSQL("ALTER TABLE points ADD COLUMN time NUMBER;")
        }
        if( oldVersion < 10 ){
            db.execSQL("ALTER TABLE layers ADD COLUMN path TEXT;")
        }
        if( oldVersion < 11 ){
            db.execSQL("ALTER TABLE layers ADD COLUMN cache NUMBER;")
        }
        if( oldVersion < 12 ){
            db.execSQL("ALTER TABLE layers ADD COLUMN sw_origin NUMBER;")
        }
        if( oldVersion < 13 ){
            // Add UUID columns
            db.execSQL("ALTER TABLE points ADD COLUMN uuid TEXT;")
            db.execSQL("ALTER TABLE polylines ADD COLUMN uuid TEXT;")
        }
        if( oldVersion < 14 ){
            db.execSQL("ALTER TABLE data_layers ADD COLUMN drawn INTEGER;")
        }
        if( oldVersion < 15 ){
            db.execSQL("ALTER TABLE data_layers ADD COLUMN label_field TEXT;")
        }
        if( oldVersion < 16 ){
            db.execSQL("ALTER TABLE shp_style ADD COLUMN label_field TEXT;")
        }

        // Any rows already in project_attributes are discarded when the table is recreated.
        if( oldVersion < 19 ){
            db.execSQL("DROP TABLE IF EXISTS project_attributes;")
            db.execSQL("CREATE TABLE project_attributes(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);")
        }

        // After this step the points and polyline_points columns match those created by onCreate.
        if( oldVersion < 20 ){
            db.execSQL("ALTER TABLE points ADD COLUMN start_time NUMBER;")
            db.execSQL("ALTER TABLE polyline_points ADD COLUMN start_time NUMBER;")
        }

    }

}
