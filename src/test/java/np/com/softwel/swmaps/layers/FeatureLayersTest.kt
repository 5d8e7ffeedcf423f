/*
 * Adds a feature layer through the sidebar's add menu, sets its stroke width, then gives it a
 * numeric field and makes that field its label, checking the saved project after each step. The
 * companion holds the shared steps that ExternalLayersTest also imports. openLayers opens the
 * Survey project and the sidebar; addMenu clicks an item of the add popup; shown waits until a
 * fragment is attached and, for a dialog, showing; rowButton lays out the layer list so that a
 * row's buttons can be clicked. Each helper idles the main looper through idleUntil or the shadow
 * looper, because the dialogs and fragments appear only after queued work runs.
 */
package np.com.softwel.swmaps.layers

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.attributes.AttributeEditFragment
import app.attributes.LayerSettingsFragment
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.db.AttributeType
import app.db.GeometryType
import app.db.ProjectDatabase
import app.layers.LayerListAdapter
import app.map4.MapType
import androidx.preference.PreferenceManager
import app.layers2.AddFeatureLayerDialog
import app.layers2.LayerStyleDialog
import app.welvilix.LayersSidebarFragment
import com.google.android.material.navigation.NavigationView
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import np.com.softwel.swmaps.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class FeatureLayersTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
    }

    @Test
    fun addFeatureLayerWithFieldsAndStyleIsListed() {
        val (activity, sidebar) = openLayers()
        addFeatureLayer(activity, sidebar, "Roads", GeometryType.Line) { style ->
            // the width slider sets the stroke width the layer is saved with
            val seek = style.dialog!!.findViewById<SeekBar>(R.id.seekWidth)
            // The listener is called directly, and the assertion below expects a progress of 5 to
            // be saved as a line width of 6.
            shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 5, true)
        }
        val adapter = layerList(sidebar)
        assertEquals(listOf("Roads"), adapter.allItems.map { it.featureLayer!!.name })
        val roads = adapter.allItems[0].featureLayer!!
        assertEquals(GeometryType.Line, roads.geometryType)
        assertEquals(6, roads.lineWidth)

        // settings button of the row -> layer settings -> add a numeric field
        rowButton(sidebar, 0, R.id.btnSettings).performClick()
        val settings = shown<LayerSettingsFragment>(activity)
        settings.requireView().findViewById<View>(R.id.btnAddLayerAttr).performClick()
        val editor = shown<AttributeEditFragment>(activity)
        editor.requireView().findViewById<EditText>(R.id.txtAttrName).setText("Width")
        editor.requireView().findViewById<Spinner>(R.id.spnAttrType)
            .setSelection(AttributeType.entries.indexOf(AttributeType.Numeric))
        editor.requireView().findViewById<View>(R.id.btnSave).performClick()
        // The settings list shows the new field only after the editor has saved it.
        idleUntil { settings.attributeListAdapter.count == 1 }
        val field = ProjectHelper.getAttributeFields(project(), roads.uuid).single()
        assertEquals("Width" to AttributeType.Numeric, field.fieldName to field.dataType)

        // the field becomes the layer's label through its label button
        settings.requireView().findViewById<ListView>(R.id.lstAttributes).let { list ->
            list.measure(0, 0); list.layout(0, 0, 400, 600)
            list.getChildAt(0).findViewById<View>(R.id.btnLabel).performClick()
        }
        // The label is stored as the field's uuid on the layer and is written after the click, so
        // it is waited for.
        idleUntil { ProjectHelper.findFeatureLayer(project(), roads.uuid)!!.labelFieldId == field.uuid }
    }

    companion object {
        /**
         * Popup items are matched by their shown title, so each menu id maps to its title string.
         */
        private val titles = mapOf(
            R.id.add_feature_layer to R.string.new_feature_layer,
            R.id.add_mbtiles_layer to R.string.new_mbtiles_layer,
            R.id.add_kml_layer to R.string.new_kml_layer,
            R.id.add_shp_layer to R.string.new_shp_layer,
            R.id.add_gpkg_layer to R.string.new_gpkg_layer,
            R.id.add_geojson_layer to R.string.new_geojson_layer,
            R.id.add_wms_layer to R.string.new_wms_layer,
            R.id.add_xyz_layer to R.string.new_xyz_layer,
        )

        fun project(): ProjectDatabase = LoadingDialogs.openProject.value!!

        /** Opens the "Survey" project and the layers sidebar through the drawer item. */
        fun openLayers(): Pair<MainActivity, LayersSidebarFragment> {
            // Opens and at once closes a ProjectDatabase named Survey before the activity starts;
            // the wait below then checks that the open project has that name.
            ProjectDatabase("Survey", false).close()
            // no OpenStreetMap background, which would ask a server that is not there
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BgMapType", MapType.NONE.code).commit()
            val activity = start()
            idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
            val item = activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_layers)
            activity.onNavigationItemSelected(item)
            idleUntil { activity.supportFragmentManager.findFragmentById(R.id.sidebar) is LayersSidebarFragment }
            val sidebar = activity.supportFragmentManager.findFragmentById(R.id.sidebar) as LayersSidebarFragment
            // The fragment can be attached before its view exists, and every later step looks
            // views up in it.
            idleUntil { sidebar.view != null }
            return activity to sidebar
        }

        /** Clicks the sidebar's add button and picks the item from its popup menu. */
        fun addMenu(sidebar: LayersSidebarFragment, itemId: Int) {
            sidebar.requireView().findViewById<ImageButton>(R.id.btnAddLayer).performClick()
            // The popup is shown only after the click's queued work runs.
            shadowOf(Looper.getMainLooper()).idle()
            // the popup (appcompat) shows its items in a list in the latest popup window
            val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
            val title = sidebar.getString(titles.getValue(itemId))
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
            // The item's own id is passed with the click, since the menu handles items by id.
            list.performItemClick(null, position, list.adapter.getItemId(position))
            // Lets the chosen item open its dialog or sheet before the caller waits for it.
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun addFeatureLayer(
            activity: MainActivity, sidebar: LayersSidebarFragment, name: String, type: GeometryType,
            style: (LayerStyleDialog) -> Unit = {}
        ) {
            addMenu(sidebar, R.id.add_feature_layer)
            val add = shown<AddFeatureLayerDialog>(activity)
            val dialog = add.dialog!!
            dialog.findViewById<EditText>(R.id.txtLayerName).setText(name)
            // The spinner position is the type's index in GeometryType.entries, so the spinner
            // must list the types in that order.
            dialog.findViewById<Spinner>(R.id.spnLayerType).setSelection(GeometryType.entries.indexOf(type))
            // The dialog takes up the selection through queued work, so the symbol is opened only
            // once the type is in place.
            idleUntil { add.selectedGeometryType == type }
            dialog.findViewById<View>(R.id.btnLayerSymbol).performClick()
            val styleDialog = shown<LayerStyleDialog>(activity)
            style(styleDialog)
            (styleDialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The add dialog is confirmed only after the style dialog has gone, so the style set
            // by the lambda is saved with the layer.
            idleUntil { !styleDialog.isAdded }
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { !add.isAdded }
        }

        fun layerList(sidebar: LayersSidebarFragment): LayerListAdapter = sidebar.layerListAdapter!!

        /** The button of the given row of the layer list, laid out as shown. */
        fun rowButton(sidebar: LayersSidebarFragment, row: Int, id: Int): View {
            val list = sidebar.requireView().findViewById<ListView>(R.id.lstLayers)
            // Exact width 400 with a height spec of 0, which is UNSPECIFIED, and a 2000-pixel
            // layout leave room for the rows to be created. A child index matches the row only
            // while the list is not scrolled.
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0)
            list.layout(0, 0, 400, 2000)
            return list.getChildAt(row).findViewById(id)
        }

        inline fun <reified T : Fragment> shown(activity: MainActivity): T {
            var found: T? = null
            idleUntil {
                // lastOrNull takes the newest fragment of the type, so an earlier one still
                // attached does not hide the one just opened.
                found = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()
                // A plain fragment counts once it is added; a dialog fragment counts only once its
                // dialog is showing, so found is non-null whenever the wait ends.
                found?.let { it.isAdded && (it !is DialogFragment || it.dialog?.isShowing == true) } == true
            }
            return found!!
        }
    }
}
