/*
 * Creates, opens and upgrades SQLite files in three layouts chosen by variant: 0 makes only a
 * tiles table, 1 a full project database, and any other value a template database. onCreate builds
 * the current schema for the chosen layout in one pass. onUpgrade brings an older file forward
 * through numbered steps, each guarded by oldVersion, so a file runs every step above its own
 * version in order. onOpen changes the journal mode for project files only. The secondary
 * constructor places a variant-2 file in the templates directory at version 116, and
 * insertProjectInfo writes project_info rows for onCreate and for any caller holding an open
 * database.
 */
package app.project.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.FeatureLayer
import app.data.model.FieldDefinition
import app.db.AttributeDataType
import app.db.AttributeType
import app.db.GeometryType
import app.db.PointShape
import app.gnss.AppUtils
import app.io.getBooleanColumn
import app.io.getIntColumn
import app.io.getStringColumn
import app.projectdb.OldDataLayer
import java.io.File
import java.util.UUID

/**
 * variant is kept as a property and read by onCreate, onOpen and onUpgrade to choose the schema
 * and migration path for a file. SQLiteOpenHelper compares the version passed here with the
 * version stored in the file to decide whether onCreate or onUpgrade runs.
 */
class ProjectDatabaseHelper(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    val variant: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    // For building simple templates
    constructor(context: Context, fileName: String) : this(
        context,
        File(
            StorageDirs.templatesDir,
            fileName
        ).absolutePath,
        null,
        116,
        2
    ) {
        // The superclass constructor has already run at this point. SQLiteOpenHelper opens the
        // file only on the first database request, so creating the folder here still happens
        // before the file is made. The result of mkdirs is not checked.
        if (!StorageDirs.templatesDir.exists()
        ) {
            StorageDirs.templatesDir.mkdirs()
        }
    }

    /**
     * insertProjectInfo lives in the companion so a project_info row can be written with only a
     * database handle, without a helper instance.
     */
    companion object {

        /**
         * Adds one attr/value row to project_info. attr is UNIQUE there, and SQLiteDatabase.insert
         * returns -1 instead of throwing on a constraint conflict. A second call with the same
         * attr therefore leaves the first value in place, and the returned id is ignored. On a
         * template file, which has no project_info table, the insert fails the same way.
         */
        fun insertProjectInfo(db: SQLiteDatabase, attr: String, value: String) {
            val values = ContentValues()
            values.put("attr", attr)
            values.put("value", value)
            db.insert("project_info", null, values)
        }

    }

    /**
     * Runs once, when the file has no stored version, and builds the whole current schema for the
     * variant. A file created here never passes through the onUpgrade steps below its creation
     * version. The same CREATE text appears again in onUpgrade, so a new file matches an upgraded
     * one only while those copies agree.
     */
    override fun onCreate(db: SQLiteDatabase) {
        when (variant) {
            1 -> {
                // project_info
                val query = "CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT);"
                db.execSQL(query)
                val query2 =
                    "CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);"
                // Here attr is both UNIQUE and NOT NULL. In project_info attr is only UNIQUE, and
                // SQLite lets several rows of a UNIQUE column hold null, so project_info can keep
                // more than one row with a null attr.
                db.execSQL(query2)
                val queryLy =
                    "CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER);"
                // uuid and name are both UNIQUE NOT NULL, so two feature layers cannot share a
                // name. z_index has no default in a new file, while files upgraded through step
                // 114 give existing layers 10000.
                db.execSQL(queryLy)
                val queryAtr =
                    "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT,seq INTEGER);"
                // No foreign key links layer_id to feature_layers, so SQLite neither checks that
                // the layer exists nor cascades deletes.
                db.execSQL(queryAtr)
                val queryAtrVal =
                    "CREATE TABLE attribute_values(item_id TEXT,field_id TEXT,data_type TEXT,value TEXT);"
                // attribute_values has no UNIQUE or NOT NULL column, so nothing in the schema
                // stops two value rows for the same item_id and field_id.
                db.execSQL(queryAtrVal)
                val queryFt =
                    "CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT);"
                db.execSQL(queryFt)
                val queryPt =
                    "CREATE TABLE points(uuid TEXT UNIQUE NOT NULL,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv  NUMBER,ortho_ht  NUMBER,time NUMBER,start_time NUMBER,instrument_ht NUMBER,fix_quality NUMBER,speed NUMBER,snap_id TEXT,bearing NUMBER,accuracy_h NUMBER,accuracy_v NUMBER,pos_data TEXT,additional_data TEXT);"
                // Columns declared NUMBER get NUMERIC affinity under SQLite's type rules. A value
                // written as the text '12.5' is therefore stored as the number 12.5.
                db.execSQL(queryPt)
                val queryPh =
                    "CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT);"
                db.execSQL(queryPh)

                // External Layers
                val queryXl =
                    "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                // For XYZ sources in files that went through step 104, full_path holds the whole
                // tile pattern, for example ending in {z}/{x}/{y}.png.
                db.execSQL(queryXl)
                val queryXlStl =
                    "CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);"
                // layer_style has no UNIQUE column. layer_id and table_name are separate columns
                // here, which is the layout that step 106 produces from the older combined value.
                db.execSQL(queryXlStl)

                val queryTrk =
                    "CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT);"
                // Track names are UNIQUE NOT NULL, the same rule as feature layer names.
                db.execSQL(queryTrk)

                // Initial Values
                insertProjectInfo(db, "__chInterval__", "50")
                // Both initial rows go through insertProjectInfo into the project_info table
                // created above, so that table must exist first. Each new project file gets its
                // own random UUID, and it is written only in onCreate.
                val uuid = UUID.randomUUID()
                insertProjectInfo(db, "__uuid__", uuid.toString())
            }

            // The tile layout has no key or UNIQUE column, so a second row for the same
            // zoom_level, tile_column and tile_row is kept alongside the first.
            0 -> {
                val query =
                    "CREATE TABLE tiles(zoom_level INTEGER,tile_column INTEGER,tile_row INTEGER,tile_data BLOB)"
                db.execSQL(query)
            }

            else -> {
                // Template tables
                db.execSQL("CREATE TABLE template_info(attr TEXT, value TEXT);")
                // Template files have template_info in place of project_info. template_info has no
                // UNIQUE on attr, so repeated attr values are all kept. Templates have no
                // features, points, photos, attribute_values or tracks tables.
                db.execSQL("CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);")

                val queryLy =
                    "CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER);"
                db.execSQL(queryLy)
                val queryAtr =
                    "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT,seq INTEGER);"
                db.execSQL(queryAtr)

                // External Layers
                val queryXl =
                    "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                // external_layers and layer_style use the same definitions as in project files.
                db.execSQL(queryXl)
                val queryXlStl =
                    "CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);"
                db.execSQL(queryXlStl)

            }
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        when (variant) {
            1 -> {
                db.disableWriteAheadLogging()

                // Use DELETE journal mode instead of WAL
                db.rawQuery("PRAGMA journal_mode=DELETE", null).close()
                super.onOpen(db)
            }

            else -> super.onOpen(db)
        }
    }

    /**
     * Called when the file's stored version, passed in as oldVersion, is below the version given
     * to the constructor. Tile files are left unchanged. Project files run steps from 98 to 116
     * inside one transaction. Templates get either a full rebuild (below 100) or steps 101 to 106.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        when (variant) {
            // Tile cache: nothing to upgrade
            0 -> {}

            1 -> {
                // setTransactionSuccessful is reached only after every step has run. If any step
                // throws, that call is skipped, endTransaction in finally rolls the work back, and
                // the exception still leaves onUpgrade.
                db.beginTransaction()
                try {
                   // Each block is a separate if, not else-if, so an old file runs every later
                   // step in turn. SQLite cannot add a UNIQUE or NOT NULL column without a default
                   // through ALTER TABLE, so existing rows are given a random uuid here; the step
                   // 114 copy into the NOT NULL uuid table would skip them otherwise.
                   if (oldVersion < 98) {
                        // Add uuid and snap_id to points
                        db.execSQL("ALTER TABLE points ADD COLUMN uuid TEXT;")
                        // randomblob(16) is evaluated once per row, and hex of 16 bytes gives 32
                        // hex digits. Each existing point therefore gets its own 32-character
                        // lowercase id.
                        db.execSQL("UPDATE points SET uuid=lower(hex(randomblob(16))) WHERE uuid IS NULL;")
                        db.execSQL("ALTER TABLE points ADD COLUMN snap_id TEXT;")
                    }
                    // Old photo rows are not copied. The table is dropped and recreated empty with
                    // the current columns.
                    if (oldVersion < 99) {
                        // Recreate the photos table
                        db.execSQL("DROP TABLE photos;")
                        db.execSQL("CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT);")
                    }
                    if (oldVersion < 100) {
                        // Add instrument height and fix quality to points
                        db.execSQL("ALTER TABLE points ADD COLUMN instrument_ht NUMBER;")
                        db.execSQL("ALTER TABLE points ADD COLUMN fix_quality NUMBER;")
                    }

                    // This step only renames the table. A file below 101 must contain shp_style,
                    // or the ALTER throws and the whole upgrade is rolled back.
                    if (oldVersion < 101) {
                        db.execSQL("ALTER TABLE shp_style RENAME TO layer_style;")
                    }

                    if (oldVersion < 102) {
                        // swap_xy is read back by step 104 but is not in the rebuilt
                        // external_layers, so the column exists only between these two steps.
                        db.execSQL("ALTER TABLE external_layers ADD COLUMN swap_xy NUMBER")
                    }

                    if (oldVersion < 103) {
                        db.execSQL("ALTER TABLE external_layers ADD COLUMN gpkg_layers TEXT")
                    }

                    // Rebuilds external_layers by rename, create, copy, drop: the old table
                    // becomes a backup, the new one is created, every row is copied with XYZ paths
                    // rewritten, and the backup is dropped. The new table has no swap_xy or
                    // sw_origin column; their effect is folded into full_path.
                    if (oldVersion < 104) {
                        // Move external_layers to external_layers_backup
                        db.execSQL(
                            "ALTER TABLE external_layers RENAME TO external_layers_backup"
                        )
                        // Add new external_layers
                        val queryXl =
                            "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                        // The new table can be created only because the rename has freed the name
                        // external_layers.
                        db.execSQL(queryXl)
                        // Get values from external_layers_backup
                        val readCursor = db.rawQuery(
                            "SELECT * FROM external_layers_backup",
                            null
                        )
                        // On an empty backup table moveToFirst returns false, so the loop never
                        // runs and no rows are inserted.
                        if (readCursor.moveToFirst()) {
                            do {
                                val values = ContentValues()
                                values.put(
                                    "uuid", getStringColumn(
                                        readCursor, "uuid"
                                    )
                                )
                                values.put(
                                    "name", getStringColumn(
                                        readCursor, "name"
                                    )
                                )
                                values.put(
                                    "z_index", getIntColumn(
                                        readCursor, 0, "z_index"
                                    )
                                )
                                // active and cache are put as Booleans, which ContentValues writes
                                // as 1 or 0 into the NUMBER columns.
                                values.put(
                                    "active", getBooleanColumn(
                                        readCursor, "active"
                                    )
                                )
                                values.put(
                                    "wms_layer_name", getStringColumn(
                                        readCursor, "wms_layer_name"
                                    )
                                )
                                values.put(
                                    "gpkg_layers", getStringColumn(
                                        readCursor, "gpkg_layers"
                                    )
                                )
                                values.put(
                                    "cache", getBooleanColumn(
                                        readCursor, "cache"
                                    )
                                )
                                // Swap full_path
                                val sourceType = getStringColumn(
                                    readCursor, "source_type"
                                )
                                values.put("source_type", sourceType)
                                val fullPathValue = getStringColumn(
                                    readCursor, "full_path"
                                )
                                val swapOrigin = getBooleanColumn(
                                    readCursor, "sw_origin"
                                )
                                // Use swapXy as yfirst
                                val swapXy = getBooleanColumn(
                                    readCursor, "swap_xy"
                                )
                                // Worked example for a full_path of base/tiles. Neither flag gives
                                // base/tiles/{z}/{x}/{y}.png. swap_xy alone gives
                                // base/tiles/{z}/{y}/{x}.png. sw_origin alone gives
                                // base/tiles/{z}/{x}/{-y}.png. Both flags give
                                // base/tiles/{z}/{-y}/{x}.png. Any other source_type, including
                                // null, keeps full_path unchanged.
                                if (sourceType == "XYZ") {
                                    var sourceSuffix: String? = "/"
                                    if (swapOrigin) {
                                        if (swapXy)  // SW origin, swap
                                            sourceSuffix += "{z}/{-y}/{x}.png" else  // SW origin
                                            sourceSuffix += "{z}/{x}/{-y}.png"
                                    } else {
                                        if (swapXy)  // swap
                                            sourceSuffix += "{z}/{y}/{x}.png" else sourceSuffix += "{z}/{x}/{y}.png"
                                    }
                                    values.put(
                                        "full_path", fullPathValue + sourceSuffix
                                    )
                                } else {
                                    values.put(
                                        "full_path", fullPathValue
                                    )
                                }
                                // uuid is copied unchanged into a UNIQUE NOT NULL column. A backup
                                // row with a null or repeated uuid makes insert return -1, and
                                // that row is left out.
                                db.insert("external_layers", null, values)
                            } while (readCursor.moveToNext())
                        }
                        readCursor.close()
                        // Delete external_layers_backup
                        db.execSQL("DROP TABLE external_layers_backup")
                    }
                    if (oldVersion < 105) {
                        // Add speed to points
                        db.execSQL("ALTER TABLE points ADD COLUMN speed NUMBER;")
                    }

                    // Only step 114 sets this flag. Steps 115 and 116 read it to skip ALTERs for
                    // columns that the step-114 schemas already contain.
                    var migrateTableDone = false

                    // Older style rows packed two ids into layer_id joined by ||. For example,
                    // abc||roads becomes layer_id abc and table_name roads, and abc alone becomes
                    // abc with an empty table_name. For a||b||c, only a and b are kept and c is
                    // dropped.
                    if (oldVersion < 106) {
                        // Split layer_id into layer_id and table_name
                        db.execSQL(
                            "ALTER TABLE layer_style RENAME TO layer_style_backup"
                        )
                        // Add new layer_style
                        val queryXl =
                            "CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);"
                        // This step follows the same order as step 104: the new layer_style can be
                        // created only after the old table has been renamed away.
                        db.execSQL(queryXl)

                        // Get values from layer_style_backup
                        val readCursor = db.rawQuery(
                            "SELECT * FROM layer_style_backup",
                            null
                        )

                        if (readCursor.moveToFirst()) {
                            do {
                                val layerId = getStringColumn(
                                    readCursor, "layer_id"
                                )

                                val parts = layerId.split("||")
                                val tableName = if (parts.size > 1) parts[1] else ""

                                val layerIdValue = parts[0]

                                val values = ContentValues()
                                values.put(
                                    "layer_id", layerIdValue
                                )
                                values.put(
                                    "table_name", tableName
                                )
                                values.put(
                                    "field", getStringColumn(
                                        readCursor, "field"
                                    )
                                )
                                values.put(
                                    "value", getStringColumn(
                                        readCursor, "value"
                                    )
                                )
                                values.put(
                                    "point_shape", getStringColumn(
                                        readCursor, "point_shape"
                                    )
                                )
                                values.put(
                                    "color", getIntColumn(
                                        readCursor, 0, "color"
                                    )
                                )
                                values.put(
                                    "fill_color", getIntColumn(
                                        readCursor, 0, "fill_color"
                                    )
                                )
                                values.put(
                                    "line_width", getIntColumn(
                                        readCursor, 0, "line_width"
                                    )
                                )
                                values.put(
                                    "label_field", getStringColumn(
                                        readCursor, "label_field"
                                    )
                                )

                                // layer_style has no UNIQUE column, so every backup row is
                                // inserted, duplicates included.
                                db.insert("layer_style", null, values)
                            } while (readCursor.moveToNext())
                        }
                        readCursor.close()
                        // Delete layer_style_backup
                        db.execSQL("DROP TABLE layer_style_backup")
                    }

                    if (oldVersion < 107) {
                        db.execSQL("ALTER TABLE feature_layers ADD COLUMN png_symbol BLOB;")
                        db.execSQL("ALTER TABLE feature_layers ADD COLUMN group_name TEXT;")
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN required_field INTEGER;")
                    }
                    if (oldVersion < 108) {
                        db.execSQL("ALTER TABLE points ADD COLUMN additional_data TEXT;")
                    }
                    if (oldVersion < 109) {
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN data_type TEXT;")
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_choices TEXT;")
                    }
                    if (oldVersion < 110) {
                        // field_length gets DEFAULT '0', so existing rows read it as 0 rather than
                        // null, unlike the columns added without a default above. INTEGER affinity
                        // stores the text default '0' as the integer 0.
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_length INTEGER DEFAULT '0';")
                    }
                    if (oldVersion < 111) {
                        // Add the orthometric height
                        db.execSQL("ALTER TABLE points ADD COLUMN ortho_ht NUMBER DEFAULT '0';")
                    }
                    // z_index is added first, so feature_layers already has it when its
                    // migrateTable call below runs with a schema that lists z_index; existing
                    // layers get 10000. Then each project table is handed to
                    // ProjectHelper.migrateTable with its current CREATE text, in the order shown,
                    // and the indexes are added.
                    if (oldVersion < 114) {
                        db.execSQL("ALTER TABLE feature_layers ADD COLUMN z_index INTEGER DEFAULT '10000';")

                        // attribute_values is not in this list of migrateTable calls; it only
                        // receives an index below.
                        ProjectHelper.migrateTable(
                            db,
                            "project_attributes",
                            "CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "project_info",
                            "CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "external_layers",
                            "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "feature_layers",
                            "CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "attribute_fields",
                            "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT,seq INTEGER);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "features",
                            "CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT);"
                        )

                        // This points schema already contains bearing, accuracy_h, accuracy_v and
                        // pos_data, which is why step 115 skips its ALTERs once this step has run.
                        ProjectHelper.migrateTable(
                            db,
                            "points",
                            "CREATE TABLE points(uuid TEXT UNIQUE NOT NULL,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv  NUMBER,ortho_ht  NUMBER,time NUMBER,start_time NUMBER,instrument_ht NUMBER,fix_quality NUMBER,speed NUMBER,snap_id TEXT,bearing NUMBER,accuracy_h NUMBER,accuracy_v NUMBER,pos_data TEXT,additional_data TEXT);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "photos",
                            "CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT);"
                        )

                        ProjectHelper.migrateTable(
                            db,
                            "tracks",
                            "CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT);"
                        )

                        // Indexes, one statement per call
                        db.execSQL("CREATE INDEX IF NOT EXISTS points_fid_index on points(fid);")
                        // IF NOT EXISTS keeps each statement from failing when an index of that
                        // name is already in the file.
                        db.execSQL("CREATE INDEX IF NOT EXISTS points_uuid_index on points(uuid);")
                        db.execSQL("CREATE INDEX IF NOT EXISTS field_layerid_index on attribute_fields(layer_id);")
                        db.execSQL("CREATE INDEX IF NOT EXISTS attrvalue_fid_index on attribute_values(item_id);")
                        db.execSQL("CREATE INDEX IF NOT EXISTS feature_id_index on features(uuid);")
                        db.execSQL("CREATE INDEX IF NOT EXISTS feature_layerid_index on features(layer_id);")
                        migrateTableDone = true
                    }

                    // Worked example: oldVersion 113 runs step 114, so migrateTableDone is true
                    // and this block is skipped. oldVersion 114 skips step 114, so the flag stays
                    // false and the four point columns are added here.
                    if (oldVersion < 115) {
                        if (!migrateTableDone) {
                            // Bearing and accuracy for points
                            db.execSQL("ALTER TABLE points ADD COLUMN bearing NUMBER;")
                            db.execSQL("ALTER TABLE points ADD COLUMN accuracy_h NUMBER;")
                            db.execSQL("ALTER TABLE points ADD COLUMN accuracy_v NUMBER;")
                            db.execSQL("ALTER TABLE points ADD COLUMN pos_data TEXT;")
                        }
                    }
                    // The flag is false here only for oldVersion 114 or 115. For older files, seq
                    // already came with the step-114 attribute_fields schema.
                    if (oldVersion < 116) {
                        if (!migrateTableDone) {
                            db.execSQL("ALTER TABLE attribute_fields ADD COLUMN seq INTEGER")
                        }
                    }


                    // This call is the last statement in try, so an exception from any step above
                    // leaves the transaction unmarked and it rolls back.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Upgrades for templates
            else -> {
                // Migrate old data_layers to feature_layers
                if (oldVersion < 100) {
                    // Files below 100 still key their layers by name in data_layers. The whole
                    // template is read into memory, the old tables are dropped, the current tables
                    // are created, and the data is written back. This branch skips the step list
                    // in the else below; the CREATE statements here already include the
                    // template_info, external_layers, layer_style, z_index, seq and
                    // project_attributes columns those steps add.
                    val layers = ArrayList<OldDataLayer>()
                    val fields: ArrayList<FieldDefinition> = ArrayList<FieldDefinition>()
                    val attributes = ArrayList<AttributeField>()
                    // Maps each old layer name to its new uuid. The same map is used to turn each
                    // AttributeField.layerId, which first holds a layer name, into that uuid.
                    val layersMap = HashMap<String, String?>()
                    val newLayers = ArrayList<FeatureLayer>()

                    val layerCursor = db.rawQuery(
                        "SELECT * FROM data_layers;",
                        null
                    )
                    layers.clear()
                    if (layerCursor.moveToFirst()) {
                        do {
                            val layer = OldDataLayer(
                                getStringColumn(layerCursor, "name"),
                                getStringColumn(layerCursor, "data_type"),
                                getStringColumn(layerCursor, "point_shape"),
                                getIntColumn(layerCursor, 0, "point_color"),
                                getIntColumn(layerCursor, 0, "line_color"),
                                getIntColumn(layerCursor, 0, "polygon_color"),
                                getIntColumn(layerCursor, 0, "line_width"),
                                getBooleanColumn(layerCursor, "active"),
                                getBooleanColumn(layerCursor, "drawn"),
                                getStringColumn(layerCursor, "label_field")
                            )
                            layers.add(layer)
                        } while (layerCursor.moveToNext())
                    }
                    layerCursor.close()

                    val attrCursor = db.rawQuery(
                        "SELECT * FROM attribute_fields;",
                        null
                    )
                    attributes.clear()
                    if (attrCursor.moveToFirst()) {
                        do {
                            // Each attribute gets a fresh random uuid and keeps its item_layer
                            // value, a layer name, until the remapping loop below. The type falls
                            // back to AttributeType.Text when findIconType returns null.
                            val field = AttributeField(
                                UUID.randomUUID().toString(),
                                getStringColumn(attrCursor, "item_layer"),
                                getStringColumn(attrCursor, "field"),
                                AppUtils.findIconType(getStringColumn(attrCursor, "data_type"))
                                    ?: AttributeType.Text,
                                getStringColumn(attrCursor, "field_choices"),
                                0
                            )
                            attributes.add(field)
                        } while (attrCursor.moveToNext())
                    }
                    attrCursor.close()

                    val fieldCursor = db.rawQuery(
                        "SELECT * FROM project_attributes;",
                        null
                    )
                    fields.clear()
                    if (fieldCursor.moveToFirst()) {
                        do {
                            // Only attr and value are carried over. Every project attribute
                            // becomes AttributeDataType.Text with no choices and length 60,
                            // whatever the old row held.
                            val field = FieldDefinition(
                                getStringColumn(fieldCursor, "attr"),
                                getStringColumn(fieldCursor, "value"),
                                AttributeDataType.Text,
                                arrayListOf(),
                                length = 60
                            )
                            fields.add(field)
                        } while (fieldCursor.moveToNext())
                    }
                    fieldCursor.close()

                    // Build up layer uuids
                    for (oldLayer in layers) {
                        val uid = UUID.randomUUID().toString()
                        // If a layer name appears twice, the map keeps only the last uuid, so both
                        // old layers end up with that one uuid.
                        layersMap[oldLayer.name] = uid
                    }
                    // Fix attributes
                    for (attribute in attributes) {
                        // An attribute whose item_layer matches no old layer name gets an empty
                        // layerId, so it belongs to no new layer.
                        attribute.layerId = layersMap[attribute.layerId] ?: ""
                    }

                    // Build up new layers
                    var counter = 0
                    // Builds one FeatureLayer per old layer in data_layers cursor order. counter
                    // gives the first layer z index 9000, the second 9001, and so on.
                    for (oldLayer2 in layers) {
                        val geomType: String = oldLayer2.dataType
                        val layerName: String = oldLayer2.name
                        var lineColor: Int = oldLayer2.lineColor
                        // When findAnchor returns null, the layer becomes GeometryType.Point.
                        // Likewise, a null from findShape gives PointShape.Circle.
                        var geom: GeometryType? = AppUtils.findAnchor(geomType)
                        if (geom == null) {
                            geom = GeometryType.Point
                        }
                        var shape: PointShape? = AppUtils.findShape(oldLayer2.pointShape)
                        if (shape == null) {
                            shape = PointShape.Circle
                        }
                        // Only one of the old point and line colours is passed on as lineColor:
                        // point layers take point_color, while lines and polygons keep line_color.
                        // polygon_color is passed separately.
                        when (geom) {
                            GeometryType.Point -> {
                                lineColor =
                                    oldLayer2.pointColor
                            }

                            GeometryType.Line, GeometryType.Polygon -> {}
                        }
                        var layerUid: String? = layersMap[layerName] // from listing above
                        if (layerUid == null) {
                            layerUid = UUID.randomUUID().toString()
                        }
                        // The label field is looked up among the remapped attributes by this
                        // layer's uuid and the old label_field name. Its uuid becomes the label,
                        // or an empty string when nothing matches.
                        val labelField: AttributeField? = attributes.find { it ->
                            it.layerId == layerUid && it.fieldName == oldLayer2.labelField
                        }
                        var uuid = layersMap[layerName]
                        if (uuid == null) {
                            uuid = UUID.randomUUID().toString()
                        }
                        val polygonColor: Int = oldLayer2.polygonColor
                        val lineWidth: Int = oldLayer2.lineWidth
                        val active: Boolean = oldLayer2.active
                        val drawn: Boolean = oldLayer2.drawn
                        val label: String = labelField?.uuid ?: ""
                        val featureLayer = FeatureLayer(
                            uuid, layerName, geom, shape,
                            lineColor, polygonColor, lineWidth, label, active, drawn,
                            9000 + counter
                        )
                        newLayers.add(featureLayer)
                        counter++
                    }

                    // Recreate tables in db
                    db.execSQL("DROP TABLE data_layers")
                    // Every read above has already finished into memory before these drops.
                    // project_attributes and attribute_fields are then recreated under the same
                    // names with the current columns.
                    db.execSQL("DROP TABLE project_attributes")
                    db.execSQL("DROP TABLE attribute_fields")

                    // template_info
                    db.execSQL("CREATE TABLE template_info(attr TEXT, value TEXT);")
                    // These rebuild new project tables - no data in them at the moment
                    db.execSQL(
                        "CREATE TABLE project_attributes"
                                + "(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);"
                    )
                    db.execSQL(
                        "CREATE TABLE feature_layers"
                                + "(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER);"
                    )
                    db.execSQL(
                        "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT,seq INTEGER);"
                    )
                    // external_layers and layer_style are created empty; nothing from the old file
                    // is copied into them.
                    db.execSQL(
                        "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                    )
                    db.execSQL(
                        "CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);"
                    )

                    // Populate
                    for (newLayer in newLayers) {
                        // CONFLICT_REPLACE deletes any existing row that clashes on uuid or name
                        // before inserting. A later layer with a repeated name therefore replaces
                        // the earlier one instead of being rejected.
                        db.insertWithOnConflict(
                            "feature_layers",
                            null,
                            newLayer.toContentValues(),
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    // Attributes are written after layers. No foreign key is declared, so rows
                    // with an empty layer_id are still inserted.
                    for (attr in attributes) {
                        db.insertWithOnConflict(
                            "attribute_fields",
                            null,
                            attr.toContentValues(),
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    // attr is UNIQUE in project_attributes, so among old rows with the same attr,
                    // the last one read wins.
                    for (field in fields) {
                        db.insertWithOnConflict(
                            "project_attributes",
                            null,
                            field.toContentValues(),
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                } else {

                    // Templates from version 100 upward take these steps in turn, since each one
                    // is a separate if. For example, a file at 103 runs the 104, 105 and 106
                    // steps.
                    if (oldVersion < 101) {
                        // template_info
                        db.execSQL("CREATE TABLE template_info(attr TEXT, value TEXT);")
                    }
                    if (oldVersion < 102) {
                        // The same three columns are added to project files at their step 107.
                        db.execSQL("ALTER TABLE feature_layers ADD COLUMN png_symbol BLOB;")
                        db.execSQL("ALTER TABLE feature_layers ADD COLUMN group_name TEXT;")
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN required_field INTEGER;")
                    }
                    if (oldVersion < 103) {
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN data_type TEXT;")
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_choices TEXT;")
                    }
                    if (oldVersion < 104) {
                        db.execSQL("ALTER TABLE project_attributes ADD COLUMN field_length INTEGER DEFAULT '0';")
                    }
                    if (oldVersion < 105) {
                        // A failure of the z_index ALTER is caught and ignored, so the step goes
                        // on to create external_layers and layer_style either way.
                        try {
                            db.execSQL("ALTER TABLE feature_layers ADD COLUMN z_index INTEGER DEFAULT '10000';")
                        } catch (f: Exception) {
                        }

                        var query =
                            "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);"
                        // For template files below 105, external_layers and layer_style are
                        // created here with the same definitions as in onCreate.
                        db.execSQL(query)
                        query =
                            "CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);"
                        db.execSQL(query)
                    }
                    if (oldVersion < 106) {
                        // seq gets DEFAULT '0', so existing attribute fields read 0 instead of
                        // null.
                        db.execSQL("ALTER TABLE attribute_fields ADD COLUMN seq INTEGER DEFAULT '0';")
                    }
                }
            }
        }
    }

}
