/*
 * Adds external layers of each file and server kind through the layers sidebar's add menu, then
 * checks that the program's tile providers or overlays load them. Test data is written first:
 * GeoJSON, shapefile and GeoPackage files, an MBTiles database and a KML file under the maps
 * folder, or a JDK HttpServer on loopback for the WMS and XYZ layers. All tests use one point near
 * latitude 27.7, longitude 85.3 and its tile at zoom 12, so a drawn layer must put opaque pixels
 * into that one tile. The helpers below pick files, pick the server's WMS layer, find a layer's
 * provider by name and sample bitmaps. The server and the project are closed after every test.
 */
package np.com.softwel.swmaps.layers

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.export3.ShapefileWriter
import app.geo2.LatLngAlt
import app.layers2.AddFileLayerSheet
import app.layers2.AddTileLayerDialog
import app.layers2.AddWmsLayerDialog
import app.overlay.GeomOverlay
import app.attributes.GeoPackageLayerFragment
import app.welvilix.LayersSidebarFragment
import android.widget.CheckBox
import np.com.softwel.swmaps.MainActivityTest
import org.junit.Assert.assertFalse
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.rowButton
import app.project.db.MapTileProvider
import com.sun.net.httpserver.HttpServer
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.addMenu
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.openLayers
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.shown
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.StringValue
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Type
import np.com.softwel.swmaps.libs.dbflib.Version
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** One layer of each external kind, added from the sidebar's add menu and drawn by the program's tile providers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExternalLayersTest {
    private var server: HttpServer? = null

    @After
    fun closeProject() {
        // Stopping with a delay of 0 ends the server at once; the field is null in tests that
        // start no server.
        server?.stop(0)
        MainActivityTest.closeProject()
    }

    @Test
    fun vectorFilesLoadAndDraw() {
        val dir = StorageDirs.mapsDir
        File(dir, "geojson").apply { mkdirs() }.resolve("wells.geojson").writeText(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"name":"W1"},
               "geometry":{"type":"Point","coordinates":[$LNG,$LAT]}}]}"""
        )
        // The shapefile holds one point at the test location, and its dBASE table gets one record
        // so the point has an attribute row to match.
        File(dir, "shapefiles").apply { mkdirs() }.let { shp ->
            ShapefileWriter(File(shp, "pits.shp"), File(shp, "pits.shx"), File(shp, "pits.prj"), false, 1)
                .writePoints(listOf(LatLngAlt(LAT, LNG, 0.0)))
            Table(File(shp, "pits.dbf"), Version.DBASE_4, listOf(Field("NAME", Type.CHARACTER, 20))).apply {
                open(IfNonExistent.CREATE)
                addRecord(Record(mapOf("NAME" to StringValue("P1"))))
                close()
            }
        }
        writeGeoPackage(File(dir, "geopackage").apply { mkdirs() }.resolve("roads.gpkg"))

        val (activity, sidebar) = openLayers()
        for ((menu, file) in listOf(
            R.id.add_geojson_layer to "wells.geojson",
            R.id.add_shp_layer to "pits.shp",
            R.id.add_gpkg_layer to "roads.gpkg"
        )) {
            addMenu(sidebar, menu)
            addFile(activity, file)
            // single() fails the test if no layer, or more than one, carries the file's name.
            val uuid = ProjectHelper.getExternalLayers(project()).single { it.name == file }.uuid
            // The overlay counts as loaded once its first table has exactly one style; drawing
            // before that could give an empty tile.
            idleUntil { (activity.viewModel.layerManager.layers.findLayer(uuid) as GeomOverlay?)?.tables?.firstOrNull()?.styleList?.size == 1 }
            // Only the GeoPackage needs a table ticked before it draws anything.
            if (menu == R.id.add_gpkg_layer) showTable(activity, sidebar, uuid)
            // The file name is the assertion message, so a failure names the layer that drew
            // nothing.
            assertTrue(file, painted(activity.viewModel.layerManager.layers.getMapTile(tileX(), tileY(), Z).decodeBitmap()))
            // the next file draws alone
            activity.viewModel.layerManager.removeLayer(uuid)
        }
        // Removing a layer from the layer manager leaves the sidebar's list at three entries, one
        // per file added.
        assertEquals(3, sidebar.layerListAdapter!!.allItems.size)
    }

    @Test
    fun mbtilesAndKmlFilesLoad() {
        File(StorageDirs.mapsDir, "mbtiles").apply { mkdirs() }.resolve("base.mbtiles").let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
                // MBTiles rows count from the south (the TMS scheme), so the row is flipped: with
                // 4096 rows at zoom 12 and tile row 1719 from the north, the stored row is 4095 -
                // 1719 = 2376.
                db.execSQL("INSERT INTO tiles VALUES (?,?,?,?)", arrayOf(Z, tileX(), (1 shl Z) - 1 - tileY(), png()))
            }
        }
        File(StorageDirs.mapsDir, "kml").apply { mkdirs() }.resolve("spring.kml").writeText(
            """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2">
               <Placemark><name>S1</name><Point><coordinates>$LNG,$LAT</coordinates></Point></Placemark></kml>"""
        )
        val (activity, sidebar) = openLayers()
        addMenu(sidebar, R.id.add_mbtiles_layer)
        addFile(activity, "base.mbtiles")
        val tiles = loadedTiles(activity, "base.mbtiles")
        // The provider must flip the row back, or the red tile would not be found at the map tile.
        assertTrue(painted(tiles.getMapTile(tileX(), tileY(), Z).decodeBitmap()))

        addMenu(sidebar, R.id.add_kml_layer)
        addFile(activity, "spring.kml")
        val uuid = ProjectHelper.getExternalLayers(project()).single { it.name == "spring.kml" }.uuid
        val kml = activity.viewModel.layerManager.kmlLayers()
        idleUntil { kml.any { it.layerId == uuid } }
        // the file's placemark is read (there is no Google map here to add it to)
        val layer = kml.single { it.layerId == uuid }.layer
        assertEquals(1, layer.placemarks.count())
    }

    @Test
    fun wmsAndXyzLayersDrawFromAServer() {
        val png = png()
        val requests = ArrayList<String>()
        // Every request is recorded, under a lock because the handler runs on the server's
        // threads. Capabilities requests get the XML below and every other request gets the red
        // PNG, so any tile request draws.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val query = ex.requestURI.query ?: ""
                synchronized(requests) { requests.add(ex.requestURI.toString()) }
                val body = if (query.contains("GetCapabilities", true)) CAPABILITIES.toByteArray() else png
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server!!.address.port}"
        val (activity, sidebar) = openLayers()

        // WMS: the layer button reads the capabilities and fills in the layer's name
        addMenu(sidebar, R.id.add_wms_layer)
        val wms = shown<AddWmsLayerDialog>(activity)
        wms.binding.txtUrl.setText("$base/wms")
        wms.binding.btnSelectWmsLayer.performClick()
        idleUntil { pickRoads() }
        // The layer's name comes from the capabilities Name and the text field from its Title,
        // which is why the two differ in case.
        idleUntil { wms.binding.txtWmsName.text.toString() == "roads" }
        assertEquals("Roads", wms.binding.txtName.text.toString())
        (wms.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val wmsTiles = loadedTiles(activity, "Roads")
        idleUntil { painted(wmsTiles.getMapTile(tileX(), tileY(), Z).decodeBitmap()) }
        // The colon in the CRS is URL-encoded in the GetMap request, hence %3A.
        assertTrue(requests.any { it.contains("REQUEST=GetMap") && it.contains("CRS=EPSG%3A3857") })

        // XYZ with its tile cache
        addMenu(sidebar, R.id.add_xyz_layer)
        val xyz = shown<AddTileLayerDialog>(activity)
        xyz.binding.txtLayerName.setText("Topo")
        xyz.binding.txtURL.setText("$base/xyz/{z}/{x}/{y}.png")
        // With the cache ticked, a tile fetched once is kept by the provider.
        xyz.binding.chkCacheTiles.isChecked = true
        (xyz.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val xyzTiles = loadedTiles(activity, "Topo")
        assertTrue(painted(xyzTiles.getMapTile(tileX(), tileY(), Z).decodeBitmap()))
        // The XYZ template is filled with zoom 12 and tile 3018, 1719 without any row flip.
        assertTrue(requests.contains("/xyz/$Z/${tileX()}/${tileY()}.png"))
        // the second fetch comes from the cache
        val before = requests.size
        assertTrue(painted(xyzTiles.fetchTile(tileX(), tileY(), Z, 256).decodeBitmap()))
        // An unchanged request count proves that the second fetch did not reach the server.
        assertEquals(before, requests.size)
    }

    @Test
    fun wmsUrlWithItsOwnQueryListsTheServersLayers() {
        // Like MapServer, the server takes the map from the URL's own query and answers only a
        // GetCapabilities request whose service is WMS.
        val queries = ArrayList<List<String>>()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/wms") { ex ->
                val params = ex.requestURI.query.orEmpty().lowercase().split('&')
                synchronized(queries) { queries.add(params) }
                // Only a request that keeps the URL's own map parameter and also asks for WMS
                // capabilities gets the list; anything else gets a 400 with a text body.
                val ok = listOf("map=roads", "service=wms", "request=getcapabilities").all { it in params }
                val body = (if (ok) CAPABILITIES else "unknown service").toByteArray()
                ex.sendResponseHeaders(if (ok) 200 else 400, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val (activity, sidebar) = openLayers()
        addMenu(sidebar, R.id.add_wms_layer)
        val wms = shown<AddWmsLayerDialog>(activity)
        wms.binding.txtUrl.setText("http://127.0.0.1:${server!!.address.port}/wms?map=roads")
        wms.binding.btnSelectWmsLayer.performClick()
        idleUntil { synchronized(queries) { queries.isNotEmpty() } }
        // The first request must keep map=roads next to the added service parameter, and the list
        // of queries is the failure message.
        assertTrue(queries.toString(), "map=roads" in queries[0] && "service=wms" in queries[0])
        idleUntil { pickRoads() }
        idleUntil { wms.binding.txtWmsName.text.toString() == "roads" }
    }

    @Test
    fun wmsLayerInACrsTheAppCannotProjectDrawsNothingWithoutCrashing() {
        // Counts capabilities requests, which the server threads update while the test thread
        // reads the count.
        val capabilities = java.util.concurrent.atomic.AtomicInteger()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (ex.requestURI.query.orEmpty().contains("GetCapabilities", true)) capabilities.incrementAndGet()
                // The only CRS offered becomes CRS:84, so no EPSG:3857 is left for the layer to
                // request tiles in.
                val body = CAPABILITIES.replace("EPSG:3857", "CRS:84").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val crashes = ArrayList<Throwable>()
        // The old handler is kept so that the finally block restores it even when an assertion
        // fails.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val (activity, sidebar) = openLayers()
            // Exceptions on any thread, the tile threads included, are collected here instead of
            // ending the run, so a crash shows up in the assertion below.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
            addMenu(sidebar, R.id.add_wms_layer)
            val wms = shown<AddWmsLayerDialog>(activity)
            wms.binding.txtUrl.setText("http://127.0.0.1:${server!!.address.port}/wms")
            wms.binding.btnSelectWmsLayer.performClick()
            idleUntil { pickRoads() }
            idleUntil { wms.binding.txtWmsName.text.toString() == "roads" }
            (wms.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val tiles = loadedTiles(activity, "Roads")
            // Once the layer has read the list (the dialog's read was the first), a tile request
            // gets no tile and asks for the list again.
            idleUntil {
                // The wait ends on the first crash, or once a tile comes back empty after more
                // than two capabilities reads, meaning the layer read the list again after the
                // dialog's read.
                synchronized(crashes) { crashes.isNotEmpty() } ||
                    tiles.getMapTile(tileX(), tileY(), Z).data == null && capabilities.get() > 2
            }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun tileServerAnsweringWithAPageGivesNoTile() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = "<html><body>No tile here</body></html>".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val (activity, sidebar) = openLayers()
        addMenu(sidebar, R.id.add_xyz_layer)
        val xyz = shown<AddTileLayerDialog>(activity)
        xyz.binding.txtLayerName.setText("Topo")
        xyz.binding.txtURL.setText("http://127.0.0.1:${server!!.address.port}/xyz/{z}/{x}/{y}.png")
        (xyz.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val tiles = loadedTiles(activity, "Topo")
        // past the layer's deepest zoom (21) the tile is cut from its parent's image
        assertEquals(null, tiles.getTile(tileX() shl 10, tileY() shl 10, Z + 10).data)
    }

    /** Picks the "Roads" layer, the only one in the server's list. */
    private fun pickRoads(): Boolean {
        // Returns false while no shown dialog has a list with an adapter, so idleUntil keeps
        // waiting for the capabilities to arrive.
        val list = org.robolectric.shadows.ShadowDialog.getShownDialogs()
            .mapNotNull { (it as? AlertDialog)?.listView }.firstOrNull { it.adapter != null } ?: return false
        // The unnamed parent layer is no choice of its own.
        assertEquals(listOf("Roads"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        val position = 0
        list.performItemClick(null, position, position.toLong())
        return true
    }

    /** A GeoPackage shows no table until it is ticked in the layer's settings sheet, which saves it on closing. */
    private fun showTable(activity: MainActivity, sidebar: LayersSidebarFragment, uuid: String) {
        // Before the table is ticked, the GeoPackage layer must draw nothing at the test tile.
        assertFalse(painted(activity.viewModel.layerManager.layers.getMapTile(tileX(), tileY(), Z).decodeBitmap()))
        // The row index is looked up in the visible items, because rowButton takes a position in
        // the shown list.
        val row = sidebar.layerListAdapter!!.visibleItems.indexOfFirst { it.layerId == uuid }
        rowButton(sidebar, row, R.id.btnSettings).performClick()
        val sheet = shown<GeoPackageLayerFragment>(activity)
        val list = sheet.requireView().findViewById<ListView>(R.id.lstGpkgLayers)
        // Without a measure and layout the list has no child views, and getChildAt would return
        // null.
        list.measure(0, 0); list.layout(0, 0, 400, 400)
        list.getChildAt(0).findViewById<CheckBox>(R.id.chkLayer).performClick()
        sheet.requireView().findViewById<android.view.View>(R.id.btnClose).performClick()
        // The saved layer names its shown table, which only happens when the sheet is closed.
        assertEquals("roads", ProjectHelper.findExternalLayer(project(), uuid)!!.gpkgLayers)
    }

    private fun project() = LoadingDialogs.openProject.value!!

    /** Picks the file in the add-file sheet, names the layer after it and adds it. */
    private fun addFile(activity: MainActivity, fileName: String) {
        val sheet = shown<AddFileLayerSheet>(activity)
        val list = sheet.requireView().findViewById<ListView>(R.id.lstFiles)
        // first() fails the test if the sheet does not list the file.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == fileName }
        list.performItemClick(null, position, position.toLong())
        // Besides the click, the row is also marked checked in the list.
        list.setItemChecked(position, true)
        sheet.requireView().findViewById<EditText>(R.id.txtName).setText(fileName)
        sheet.requireView().findViewById<android.view.View>(R.id.btnAdd).performClick()
        // Waits until the layer is saved in the project, which later lookups by name need.
        idleUntil { ProjectHelper.getExternalLayers(project()).any { it.name == fileName } }
    }

    private fun loadedTiles(activity: MainActivity, name: String): MapTileProvider {
        // Throws unless exactly one external layer has the name.
        val uuid = ProjectHelper.getExternalLayers(project()).single { it.name == name }.uuid
        @Suppress("UNCHECKED_CAST")
        val store = activity.viewModel.layerManager.source.store as ArrayList<MapTileProvider>
        idleUntil { store.any { it.layerId == uuid } }
        val provider = store.single { it.layerId == uuid }
        assertEquals(emptyList<String>(), provider.tiles)
        return provider
    }

    @Suppress("UNCHECKED_CAST")
    private fun app.map4.LayerManager.kmlLayers() = helper.secondary as ArrayList<app.kml.KmlLayerEntry>

    companion object {
        const val LAT = 27.7
        const val LNG = 85.3
        const val Z = 12

        // Tile column of the test longitude at zoom 12: (85.3 + 180) / 360 × 4096 ≈ 3018.5,
        // floored to 3018.
        fun tileX() = floor((LNG + 180) / 360 * (1 shl Z)).toInt()
        fun tileY(): Int {
            val lat = Math.toRadians(LAT)
            // Web Mercator tile row, counted from the north: for latitude 27.7 degrees, ln(tan +
            // sec) ≈ 0.5035, so (1 - 0.5035 / π) / 2 × 4096 ≈ 1719.8, floored to 1719.
            return floor((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * (1 shl Z)).toInt()
        }

        fun png(): ByteArray {
            // A 256 by 256 PNG filled with opaque red, the size of one map tile, so any pixel
            // drawn from it counts as painted.
            val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.RED)
            return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }

        fun painted(bitmap: Bitmap?): Boolean {
            bitmap ?: return false
            // Samples every second pixel in both directions, 16384 samples for a 256 by 256 tile,
            // and any sample that is not fully transparent counts; a null bitmap counts as not
            // painted.
            for (x in 0 until bitmap.width step 2) for (y in 0 until bitmap.height step 2)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) return true
            return false
        }

        /** A GeoPackage with one line table in EPSG:4326 (GeoPackage binary header + WKB). */
        fun writeGeoPackage(file: File) {
            // The buffer holds the eight-byte GeoPackage header followed by a little-endian WKB
            // line: one byte-order byte, a geometry type int of 2, a point count int of 2, and
            // four doubles, which gives 8 + 1 + 4 + 4 + 32 bytes.
            val wkb = ByteBuffer.allocate(8 + 1 + 4 + 4 + 32).order(ByteOrder.LITTLE_ENDIAN)
            wkb.put(0x47).put(0x50).put(0).put(1).putInt(4326)
            wkb.put(1).putInt(2).putInt(2)
            // The two points run about 0.01 degrees to either side of the test point, so the line
            // crosses the test tile.
            wkb.putDouble(LNG - 0.01).putDouble(LAT - 0.01).putDouble(LNG + 0.01).putDouble(LAT + 0.01)
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT, srs_id INTEGER PRIMARY KEY, organization TEXT, organization_coordsys_id INTEGER, definition TEXT, description TEXT)")
                db.execSQL("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84', 4326, 'EPSG', 4326, 'GEOGCS[\"WGS 84\"]', '')")
                db.execSQL("CREATE TABLE gpkg_contents (table_name TEXT PRIMARY KEY, data_type TEXT, identifier TEXT, srs_id INTEGER)")
                db.execSQL("INSERT INTO gpkg_contents VALUES ('roads', 'features', 'roads', 4326)")
                db.execSQL("CREATE TABLE gpkg_geometry_columns (table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)")
                db.execSQL("INSERT INTO gpkg_geometry_columns VALUES ('roads', 'geom', 'LINESTRING', 4326, 0, 0)")
                db.execSQL("CREATE TABLE roads (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom BLOB, name TEXT)")
                db.execSQL("INSERT INTO roads (geom, name) VALUES (?, 'R1')", arrayOf<Any>(wkb.array()))
            }
        }

        // Capabilities for WMS 1.3.0 with an unnamed parent layer that declares EPSG:3857 and one
        // named child, roads, titled Roads, which inherits that CRS.
        const val CAPABILITIES = """<?xml version="1.0"?>
<WMS_Capabilities version="1.3.0"><Capability><Request><GetMap><Format>image/png</Format></GetMap></Request>
<Layer><Title>Server</Title><CRS>EPSG:3857</CRS><Layer><Name>roads</Name><Title>Roads</Title></Layer></Layer></Capability></WMS_Capabilities>"""
    }
}
