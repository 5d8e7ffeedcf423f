/*
 * A Robolectric test that drives the layers sidebar from start to end and checks that each action
 * lands in the list, the project database, the preferences and the map. Two point layers are saved
 * to a fresh project, and then `openLayers` shows the sidebar. The test then taps the row buttons
 * to move, hide and delete layers, flips the track and photo switches, and picks the OSM
 * background. Map-side effects are polled with `idleUntil`, while list and database effects are
 * asserted at once. After the test, `closeProject` runs so the project does not carry over to the
 * next one.
 */
package np.com.softwel.swmaps.layers

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.context.ProjectHelper
import app.data.model.FeatureLayer
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.map4.MapType
import app.callbacks.StorageDirs
import android.database.sqlite.SQLiteDatabase
import java.io.File
import np.com.softwel.swmaps.MainActivityTest
import org.junit.Assert.assertArrayEquals
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.layerList
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.openLayers
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.rowButton
import np.com.softwel.swmaps.layers.FeatureLayersTest.Companion.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayersSidebarTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
    }

    @Test
    fun rowButtonsReorderHideAndDeleteAndSwitchesApply() {
        // Wells gets z 2 and Roads z 1. The list shows the highest z first, so Wells is expected
        // on top.
        ProjectDatabase("Survey", false).apply {
            for ((z, name) in listOf(2 to "Wells", 1 to "Roads"))
                FeatureLayer("id-$name", name, GeometryType.Point, PointShape.Circle, -65536, 0, 2, "", true, false, z).save(this)
            close()
        }
        val (activity, sidebar) = openLayers()
        val adapter = layerList(sidebar)
        // `names` is the sidebar's row order. `drawOrder` is the map's overlays from the highest z
        // index down, given by uuid, so the two can be compared directly.
        val names = { adapter.visibleItems.map { it.layerId } }
        val drawOrder = {
            activity.viewModel.layerManager.layers.layers.map { it.getZIndex() to (it as app.map.overlay.TrackLayer).layer.uuid }
                .sortedByDescending { it.first }.map { it.second }
        }
        assertEquals(listOf("id-Wells", "id-Roads"), names())
        // Waits until the map draws the layers in the same top-to-bottom order as the list.
        idleUntil { drawOrder() == names() }

        // a tap on the row shows its buttons; "up" on the second row puts it on top, list and map
        sidebar.requireView().findViewById<ListView>(R.id.lstLayers).performItemClick(null, 1, 1)
        rowButton(sidebar, 1, R.id.btnLayerUp).performClick()
        assertEquals(listOf("id-Roads", "id-Wells"), names())
        assertEquals(listOf("id-Roads", "id-Wells"), ProjectHelper.getFeatureLayers(project()).sortedByDescending { it.zIndex }.map { it.uuid })
        idleUntil { drawOrder() == names() }
        // Row 0 is now Roads, so "down" puts Wells back on top.
        rowButton(sidebar, 0, R.id.btnLayerDown).performClick()
        assertEquals(listOf("id-Wells", "id-Roads"), names())

        // the row's box hides the layer
        (rowButton(sidebar, 1, R.id.chkIsActive) as CheckBox).performClick()
        assertFalse(ProjectHelper.findFeatureLayer(project(), "id-Roads")!!.active)

        // delete asks first, then drops the layer from the project, the list and the map
        rowButton(sidebar, 0, R.id.btnDeleteLayer).performClick()
        val confirm = shown<ConfirmDialogFragment>(activity)
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the list to lose Wells before checking that the project and the map have also
        // dropped it.
        idleUntil { names() == listOf("id-Roads") }
        assertNull(ProjectHelper.findFeatureLayer(project(), "id-Wells"))
        assertNull(activity.viewModel.layerManager.layers.findLayer("id-Wells"))

        // tracks and photos switches, and the background map
        sidebar.requireView().findViewById<CheckBox>(R.id.chkShowTracks).performClick()
        sidebar.requireView().findViewById<CheckBox>(R.id.chkShowPhotos).performClick()
        // Both reads default to true, so these asserts pass only if the clicks stored false.
        assertFalse(ProjectHelper.getPreferences().getBoolean("MAP_TRACKS_VISIBLE", true))
        assertFalse(ProjectHelper.getPreferences().getBoolean("MAP_PHOTOS_VISIBLE", true))
        // OpenStreetMap background: its tiles come from the program's tile cache once stored there
        val background = sidebar.requireView().findViewById<Spinner>(R.id.spnBackgroundMap)
        // Picks the spinner position whose item equals the OSM code. `first` throws if no such
        // entry exists.
        background.setSelection((0 until background.adapter.count).first { background.adapter.getItem(it) == MapType.OSM.code })
        idleUntil { activity.viewModel.mapType.value == MapType.OSM }
        assertEquals(MapType.OSM.code, Prefs.prefs.getString("BgMapType", ""))
        val osm = activity.viewModel.osmLayer
        // At first nothing is cached for column 5, row 7 at zoom 4, so there is no data.
        assertNull(osm.fetchTile(5, 7, 4, 256).data)
        // Flag 0 is `OPEN_READWRITE`. The `tiles` table uses MBTiles columns, whose rows count
        // from the bottom. At zoom 4 there are 16 rows, so the requested y 7 is stored as 16 - 1 -
        // 7 = 8.
        SQLiteDatabase.openDatabase(File(StorageDirs.cacheDir, "OSM.db").path, null, 0).use {
            it.execSQL("INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (4, 5, 8, ?)", arrayOf(byteArrayOf(1, 2, 3)))
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), osm.fetchTile(5, 7, 4, 256).data)
    }

    /**
     * `!!` throws if no project is open.
     */
    private fun project() = LoadingDialogs.openProject.value!!
}
