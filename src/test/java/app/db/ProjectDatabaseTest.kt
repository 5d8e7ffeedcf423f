/*
 * Checks project database persistence in two ways. The round-trip test saves model objects, closes
 * the database, reopens it read-only and reads everything back through ProjectHelper and GeoUtils.
 * The upgrade test builds a schema-97 file with raw SQL, opens it, and expects version 116 with
 * its rows converted. Every ProjectDatabase opened through open goes into opened, so the @After
 * method closes it even when an assertion fails.
 */
package app.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.Track
import app.data.model.TrackPoint
import app.geo.GeoUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectDatabaseTest {
    private val opened = ArrayList<ProjectDatabase>()

    @After
    fun close() {
        opened.forEach { it.close() }
    }

    private fun open(name: String, readOnly: Boolean) = ProjectDatabase(name, readOnly).also { opened += it }

    @Test
    fun savedProjectDataReadsBackAfterReopening() {
        val project = open("Survey", false)
        // 0x80FF0000.toInt() is a negative Int, so reading it back unchanged shows the colour
        // column keeps the sign bit.
        FeatureLayer("L1", "Poles", GeometryType.Point, PointShape.SquareFill, 0x80FF0000.toInt(), -1, 3,
            "F2", true, true, 7).save(project)
        // Kind is saved first with seq 5 and Height second with seq 2, so the read order below
        // follows seq, not insertion order. The double bar separates the two choices that
        // getChoices returns.
        AttributeField("F2", "L1", "Kind", AttributeType.Options, "wood||steel", 5).save(project)
        AttributeField("F1", "L1", "Height", AttributeType.Numeric, null, 2).save(project)
        // P1 is the fid that the points and attribute values below refer to.
        Feature(-1, "P1", "L1", "Pole 1", "leaning").toContentValues(project, false)
        // V2 (seq 1) is saved before V1 (seq 0), yet loadPointsForFeature returns V1 first, so
        // points come back by seq.
        TrackPoint("V2", "P1", 1, 27.2, 85.2, 1301.0).save(project)
        // The extra digits check storage rounding. 27.123456789123 reads back as 27.123456789 and
        // 1300.12345 as 1300.123, both asserted with zero tolerance.
        TrackPoint("V1", "P1", 0, 27.123456789123, 85.1, 1300.12345, fixQuality = 4).save(project)
        // The value is saved with spaces around it and reads back as 12.5, so numeric values are
        // trimmed somewhere between save and read.
        AttributeValue("P1", "F1", AttributeType.Numeric, " 12.5 ").save(project)
        AttributeValue("P1", "F2", AttributeType.Options, "steel").save(project)
        // The photo row goes in by a raw insert. Its point V3 uses the photo uuid as fid, in the
        // same points table as feature points.
        project.insert("photos", ContentValues().apply {
            put("uuid", "PH1"); put("remarks", "gate"); put("photo_path", "IMG_1.jpg")
        })
        TrackPoint("V3", "PH1", 0, 27.3, 85.3).save(project)
        Track("T1", 0xFF00FF00.toInt(), "Morning", "walk").save(project)
        TrackPoint("V4", "T1", 0, 27.4, 85.4, time = 1000L).save(project)
        project.close()
        // project is already closed, so clearing opened stops close() in @After from closing it a
        // second time.
        opened.clear()

        val reopened = open("Survey", true)
        // The database file lives at projectsDir, then the project name, then database.swm2.
        assertEquals(File(StorageDirs.projectsDir, "Survey/database.swm2"), reopened.getDatabaseFile())
        val layer = ProjectHelper.getFeatureLayers(reopened).single()
        assertEquals(listOf("L1", "Poles", GeometryType.Point, PointShape.SquareFill, 0x80FF0000.toInt(), 3, "F2", true, 7),
            listOf(layer.uuid, layer.name, layer.geometryType, layer.pointSymbol, layer.color, layer.lineWidth,
                layer.labelFieldId, layer.active, layer.zIndex))
        // Fields come back in seq order, renumbered from 0.
        val fields = ProjectHelper.getAttributeFields(reopened, "L1")
        assertEquals(listOf("Height", "Kind"), fields.map { it.fieldName })
        assertEquals(listOf(0, 1), fields.map { it.seq })
        // The stored string wood||steel splits into two choices in stored order.
        assertEquals(listOf("wood", "steel"), fields[1].getChoices())
        assertEquals(AttributeType.Numeric, fields[0].dataType)

        val feature = GeoUtils.loadFeaturesForLayer(reopened, "L1").single()
        assertEquals(listOf("P1", "Pole 1", "leaning"), listOf(feature.uuid, feature.name, feature.remarks))
        val points = GeoUtils.loadPointsForFeature(reopened, "P1")
        assertEquals(listOf("V1", "V2"), points.map { it.uuid })
        assertEquals(27.123456789, points[0].lat, 0.0)
        assertEquals(1300.123, points[0].elv, 0.0)
        assertEquals(4, points[0].fixQuality)
        val values = GeoUtils.loadAttributesForFeature(reopened, "P1").associate { it.fieldId to it.value }
        assertEquals(mapOf("F1" to "12.5", "F2" to "steel"), values)

        val photo = ProjectHelper.getPhotos(reopened).single()
        assertEquals(listOf("PH1", "gate", "IMG_1.jpg"), listOf(photo.uuid, photo.remarks, photo.photoPath))
        assertEquals(27.3, GeoUtils.loadPointsForFeature(reopened, photo.uuid).single().lat, 0.0)
        val track = GeoUtils.loadTracks(reopened).single()
        assertEquals(listOf("T1", "Morning", "walk", 0xFF00FF00.toInt()), listOf(track.uuid, track.name, track.remarks, track.color))
        assertEquals(1000L, GeoUtils.loadPointsForFeature(reopened, "T1").single().time)
    }

    @Test
    fun projectOfSchema97IsUpgradedWithItsData() {
        // The file goes where ProjectDatabase("Old", ...) looks, so the later open finds this old
        // schema instead of creating a new one.
        val file = File(StorageDirs.projectsDir, "Old/database.swm2")
        file.parentFile!!.mkdirs()
        // These tables use the old layout: points has no uuid or bearing column, and
        // feature_layers has no z_index. Setting version = 97 writes SQLite's user_version, which
        // is where the upgrade starts from.
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT)")
            execSQL("CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT)")
            execSQL("CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER)")
            execSQL("CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT)")
            execSQL("CREATE TABLE attribute_values(item_id TEXT,field_id TEXT,data_type TEXT,value TEXT)")
            execSQL("CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT)")
            execSQL("CREATE TABLE points(fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER,start_time NUMBER)")
            execSQL("CREATE TABLE photos(photo_path TEXT)")
            execSQL("CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,sw_origin NUMBER,cache NUMBER)")
            execSQL("CREATE TABLE shp_style(layer_id TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT)")
            execSQL("CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT)")
            execSQL("INSERT INTO project_attributes VALUES('Surveyor','Ram')")
            // Old text values such as LINE must map to the new enums; the test checks that LINE
            // becomes GeometryType.Line.
            execSQL("INSERT INTO feature_layers VALUES('L1','Roads','LINE','CIRCLE',255,0,4,'',1,1)")
            execSQL("INSERT INTO attribute_fields VALUES('F1','L1','Surface','TEXT',NULL)")
            execSQL("INSERT INTO features VALUES('R1','L1','Main road','')")
            execSQL("INSERT INTO points VALUES('R1',0,27.5,85.5,1200,5,5)")
            execSQL("INSERT INTO points VALUES('R1',1,27.6,85.6,1201,6,5)")
            execSQL("INSERT INTO external_layers VALUES('E1','OSM','XYZ','http://127.0.0.1/osm',1,1,'',1,0)")
            // SQUARE must come out as PointShape.SquareFill in layer_style.
            execSQL("INSERT INTO shp_style VALUES('X1||roads','type','paved','SQUARE',1,2,3,'name')")
            version = 97
            close()
        }

        val project = open("Old", false)
        // After open, db.version holds the upgraded schema number, 116.
        assertEquals(116, project.db.version)
        val layer = ProjectHelper.getFeatureLayers(project).single()
        // A zIndex of 10000 is what the upgrade gives this layer, which had no z_index column
        // before.
        assertEquals(listOf("Roads", GeometryType.Line, 4, 10000), listOf(layer.name, layer.geometryType, layer.lineWidth, layer.zIndex))
        assertEquals(listOf("Surface"), ProjectHelper.getAttributeFields(project, "L1").map { it.fieldName })
        assertEquals("Ram", ProjectHelper.getProjectAttributes(project).single().value)
        // The points get uuids, so the rebuilt points table keeps them.
        val points = GeoUtils.loadPointsForFeature(project, "R1")
        assertEquals(listOf(27.5, 27.6), points.map { it.lat })
        // This counts distinct non-empty uuids. A count of 2 means each of the two old rows got
        // its own uuid.
        assertEquals(2, points.map { it.uuid }.filter { it.isNotEmpty() }.toSet().size)
        // An XYZ source with a south-west origin gets its tile template; shp_style becomes layer_style
        // with the old layer_id "X1||roads" split into layer_id and table_name.
        assertEquals("http://127.0.0.1/osm/{z}/{x}/{-y}.png", ProjectHelper.getExternalLayers(project).single().fullPath)
        val style = GeoUtils.readLayerList(project.rawQuery("SELECT * FROM layer_style")).single()
        assertEquals(listOf("X1", "roads", PointShape.SquareFill), listOf(style.layerId, style.tableName, style.pointShape))
        // New rows take the columns the upgrade added.
        TrackPoint("V3", "R1", 2, 27.7, 85.7, bearing = 90.0).save(project)
        // The new point, seq 2, lands at index 2 after the two upgraded points, and its bearing
        // survives in the added column.
        assertEquals(90.0, GeoUtils.loadPointsForFeature(project, "R1")[2].bearing, 0.0)
    }
}
