/*
 * Runs project workflows of MainActivity end to end: switching and deleting projects in the
 * sidebar, creating projects from templates or other projects, importing .swm2, .swmaps and .swmz
 * files and templates, sharing templates, settings, geoid heights and project attributes. Fixtures
 * are written to disk by project, template, swm2 and legacySwmaps, and only then is the activity
 * started. Drawer items, sidebar views and dialog buttons are driven directly, and document
 * pickers are answered by pick() with a FileProvider URI. Fragments and database results appear on
 * later turns or threads, so fragment() and idleUntil poll for them.
 */
package np.com.softwel.swmaps

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.attributes2.AttributeEditorFragment
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.FeatureLayer
import app.db.AttributeType
import app.db.GeometryType
import app.db.LayerType
import app.db.PointShape
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.export.template.ExportTemplateDialog
import app.files.GeoidManager
import app.geo.GeoUtils
import app.map.overlay.TrackLayer
import app.projects.ui.NewProjectSheet
import app.settings.ProjectSettingsFragment
import app.sidebar.ProjectSidebarFragment
import com.google.android.material.navigation.NavigationView
import dialog.OpenProjectDialog
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ui.projectattributes.ProjectAttributesFragment

/** Jobs 2-7: open, switch, delete, create and import projects; templates; project settings and attributes. */
@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest {
    /**
     * This runs before every test because uriOf is called before startWith, which, unlike start,
     * does not clear the cache itself.
     */
    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots in a static map; every test has other folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun closeProject() {
        MainActivityTest.closeProject()
        // Clearing preferences keeps a LastOpenProject value from one test from choosing the
        // project the next test opens.
        Prefs.prefs.edit().clear().commit()
        // The geoid test loads flat.gtx; loadGeoid(null) is called after every test so the next
        // one starts from the same state.
        GeoidManager.loadGeoid(null)
    }

    @Test
    fun sidebarSwitchesToAnotherProjectAndDeletesOne() {
        project("Alpha", "Roads")
        project("Beta", "Wells")
        project("Gamma", "Rivers")
        // Beta is saved as the last project, so start-up opens Beta rather than Alpha or Gamma.
        Prefs.prefs.edit().putString("LastOpenProject", "Beta").commit()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Beta" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project))
        val sidebar = fragment<ProjectSidebarFragment>(activity)
        val list = sidebar.requireView().findViewById<ListView>(R.id.lstProjects)
        // The position is taken from the adapter's own list, so the click lands on Alpha whatever
        // order the projects are listed in.
        list.performItemClick(null, sidebar.adapter.projects.indexOf("Alpha"), 0)
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        idleUntil { mapLayerNames(activity) == listOf("Roads") }
        // Switching also records the new project as the last one opened.
        assertEquals("Alpha", Prefs.prefs.getString("LastOpenProject", null))

        // Delete Gamma from its row, after confirming.
        idleUntil { sidebar.adapter.projects.contains("Gamma") }
        // getView builds the row straight from the adapter, so its delete button can be clicked
        // without the ListView laying out rows.
        val row = sidebar.adapter.getView(sidebar.adapter.projects.indexOf("Gamma"), null, list)
        row.findViewById<ImageButton>(R.id.btnProjectDelete).performClick()
        positive(fragment<ConfirmDialogFragment>(activity))
        // After the confirmation, only Gamma is removed from storage, and the sidebar's list must
        // match what is on disk.
        idleUntil { GeoUtils.listProjectNames() == listOf("Alpha", "Beta") }
        assertEquals(listOf("Alpha", "Beta"), sidebar.adapter.projects)
    }

    @Test
    fun firstStartCreatesAProjectFromATemplate() {
        // Only a template exists on disk, with layer Houses and field Owner. With no project,
        // start-up shows the open-project dialog.
        template("Census", "Houses", "Owner")
        val activity = start()
        val startDialog = fragment<OpenProjectDialog>(activity)
        startDialog.dialog!!.findViewById<Button>(R.id.btnCreateProject).performClick()
        val sheet = fragment<NewProjectSheet>(activity)
        sheet.requireView().findViewById<Spinner>(R.id.spnImportType).setSelection(1) // Template
        // Idling lets the sheet react to the spinner change and fill its template list.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The sheet lists template file names, so the template appears with its .swmt extension.
        assertEquals(listOf("Census.swmt"), sheet.templates)
        sheet.requireView().findViewById<EditText>(R.id.txtName).setText("Ward 4")
        sheet.requireView().findViewById<Button>(R.id.btnCreateProject).performClick()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Ward 4" }
        // The start dialog must be dismissed once the new project is open.
        idleUntil { !startDialog.isAdded }
        val db = LoadingDialogs.openProject.value!!
        // The new project holds copies of the template's single layer and field.
        assertEquals(listOf("Houses"), ProjectHelper.getFeatureLayers(db).map { it.name })
        assertEquals(listOf("Owner"), ProjectHelper.getAttributeFieldsAll(db).map { it.fieldName })
        idleUntil { mapLayerNames(activity) == listOf("Houses") }
    }

    @Test
    fun newProjectCopiesAnotherProjectsLayersFromTheSidebar() {
        project("Alpha", "Roads", "Surface")
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project))
        fragment<ProjectSidebarFragment>(activity).requireView().findViewById<ImageButton>(R.id.btnNewProject).performClick()
        val sheet = fragment<NewProjectSheet>(activity)
        sheet.requireView().findViewById<Spinner>(R.id.spnImportType).setSelection(1) // Project (there is no template)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<EditText>(R.id.txtName).setText("Copy")
        sheet.requireView().findViewById<Button>(R.id.btnCreateProject).performClick()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Copy" }
        val db = LoadingDialogs.openProject.value!!
        // The copy takes Alpha's layer and field definitions.
        assertEquals(listOf("Roads"), ProjectHelper.getFeatureLayers(db).map { it.name })
        assertEquals(listOf("Surface"), ProjectHelper.getAttributeFieldsAll(db).map { it.fieldName })
        // Only definitions are copied, so the copy's features table must be empty.
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM features;"))
        idleUntil { mapLayerNames(activity) == listOf("Roads") }
    }

    @Test
    fun importsAnSwm2FilePickedFromTheDrawer() {
        // swm2 leaves Field.swm2 in the cache folder and removes the project from storage, so it
        // is the import that creates the project Field.
        val file = swm2("Field", "Trees")
        val activity = start()
        idleUntil { activity.supportFragmentManager.fragments.any { it is OpenProjectDialog } }
        pick(activity, R.id.nav_import_project, file)
        // The imported project takes the file's base name, Field.
        idleUntil { GeoUtils.listProjectNames() == listOf("Field") }
        assertEquals(listOf("Trees"), layersOf("Field"))
    }

    @Test
    fun importsALegacySwmapsFileOpenedFromAnotherApp() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Old.swmaps")
        legacySwmaps(file)
        // The VIEW intent becomes the activity's launch intent, as when another app opens the
        // file.
        val activity = startWith(Intent(Intent.ACTION_VIEW, uriOf(file)))
        // The legacy file Old.swmaps becomes a project named Old, taken from the file name.
        idleUntil { GeoUtils.listProjectNames().contains("Old") }
        val db = ProjectDatabase("Old", true)
        try {
            assertEquals(listOf("Poles"), ProjectHelper.getFeatureLayers(db).map { it.name })
            // The layer's Point data type carries over from data_layers.
            assertEquals(GeometryType.Point, ProjectHelper.getFeatureLayers(db).single().geometryType)
            // Legacy source types get the new names: TILE is MBTiles, ONLINE_TILES is XYZ.
            assertEquals(mapOf("Sheet" to LayerType.Mbtiles, "Osm" to LayerType.XYZ),
                ProjectHelper.getExternalLayers(db).associate { it.name to it.sourceType })
            // The District project attribute keeps its value, Kathmandu.
            assertEquals(listOf("Kathmandu"), ProjectHelper.getProjectAttributes(db).map { it.value })
            // The legacy point is the only feature row, while the track's vertices still land in
            // points, as the count below shows.
            assertEquals(1, db.queryInt("SELECT COUNT(*) FROM features;"))
            // The point's Code value from attribute_data arrives in attribute_values.
            assertEquals("P-7", db.rawQuery("SELECT value FROM attribute_values;")!!.use { it.moveToFirst(); it.getString(0) })
            // The point's vertex and the track's two vertices.
            assertEquals(3, db.queryInt("SELECT COUNT(*) FROM points;"))
        } finally {
            db.close()
        }
        activity.finish()
    }

    @Test
    fun importsAnSwmzArchiveWithItsMedia() {
        val db = swm2("Inner", "Trees")
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "Trip.swmz")
        // The archive holds the database under Projects/ and a three-byte file under Photos/.
        ZipOutputStream(zip.outputStream()).use { zos ->
            zos.putNextEntry(ZipEntry("Projects/Inner.swm2")); zos.write(db.readBytes()); zos.closeEntry()
            zos.putNextEntry(ZipEntry("Photos/p1.jpg")); zos.write(byteArrayOf(1, 2, 3)); zos.closeEntry()
        }
        val activity = start()
        idleUntil { activity.supportFragmentManager.fragments.any { it is OpenProjectDialog } }
        pick(activity, R.id.nav_import_project, zip)
        // The project takes the archive's name, Trip, and not the inner file's name, Inner. The
        // Photos entry must land in the project's Media folder.
        idleUntil { GeoUtils.listProjectNames() == listOf("Trip") && File(StorageDirs.projectsDir, "Trip/Media/p1.jpg").exists() }
        assertEquals(listOf("Trees"), layersOf("Trip"))
        // The test ends only after the loading dialog slot it checks has been cleared, so no
        // import work is still running.
        idleUntil { LoadingDialogs.openDialogs[1] == null }
    }

    @Test
    fun exportedTemplateIsSharedImportedAndUsedForANewProject() {
        project("Alpha", "Roads", "Surface")
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_share_template))
        val export = fragment<ExportTemplateDialog>(activity)
        export.binding.txtTemplateName.setText("Streets")
        // Confirming with the name Streets writes the template to Templates/Shared and starts a
        // share intent.
        positive(export)
        val shared = File(StorageDirs.templatesDir, "Shared/Streets.swmt")
        assertTrue(shared.exists())
        // The next started activity must be the ACTION_SEND that the positive button started.
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sharing leaves the dialog open; Cancel closes it.
        (export.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { !export.isAdded }

        // The shared file is picked for import, which must copy it into the templates folder
        // itself.
        pick(activity, R.id.nav_import_template, shared)
        idleUntil { File(StorageDirs.templatesDir, "Streets.swmt").exists() }

        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project))
        fragment<ProjectSidebarFragment>(activity).requireView().findViewById<ImageButton>(R.id.btnNewProject).performClick()
        val sheet = fragment<NewProjectSheet>(activity)
        sheet.requireView().findViewById<Spinner>(R.id.spnImportType).setSelection(1) // Template
        shadowOf(android.os.Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<EditText>(R.id.txtName).setText("Ward 5")
        sheet.requireView().findViewById<Button>(R.id.btnCreateProject).performClick()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Ward 5" }
        // The project created from the imported template carries Alpha's layer and field.
        val db = LoadingDialogs.openProject.value!!
        assertEquals(listOf("Roads"), ProjectHelper.getFeatureLayers(db).map { it.name })
        assertEquals(listOf("Surface"), ProjectHelper.getAttributeFieldsAll(db).map { it.fieldName })
        // The new project records the name of its source template in project_info.
        assertEquals("Streets", db.rawQuery("SELECT value FROM project_info WHERE attr='template_name';")!!.use { it.moveToFirst(); it.getString(0) })
        idleUntil { mapLayerNames(activity) == listOf("Roads") }
    }

    @Test
    fun projectSettingsCountTheProjectsRecords() {
        project("Alpha", "Roads", "Surface")
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project_settings))
        val settings = fragment<ProjectSettingsFragment>(activity)
        // The expected text is built from the same resource and arguments, so the check does not
        // depend on the locale. Only the first count is non-zero for this project.
        val info = settings.requireView().findViewById<TextView>(R.id.lblProjectInfo).text.toString()
        assertEquals(activity.getString(R.string.project_info_data, 1, 0, 0, 0, 0, 0, 0), info)
    }

    @Test
    fun geoidUpdateRecomputesOrthometricHeights() {
        project("Alpha", "Roads")
        // A vertex v1 with elv 100 is inserted directly into Alpha's points table before start-up.
        ProjectDatabase("Alpha", false).apply {
            insert("points", ContentValues().apply {
                put("uuid", "v1"); put("fid", "f1"); put("seq", 0); put("lat", 27.7); put("lon", 85.3); put("elv", 100.0)
            })
        }.close()
        // A grid that puts the geoid 30 m above the ellipsoid everywhere in its extent.
        val gtx = File(StorageDirs.storageRoot, "Geoids/flat.gtx").apply { parentFile!!.mkdirs() }
        // The file is written as four header doubles, then two ints whose product, 4, matches the
        // four floats that follow, each 30.
        DataOutputStream(gtx.outputStream()).use { out ->
            listOf(0.0, 0.0, 90.0, 180.0).forEach { out.writeDouble(it) }
            out.writeInt(2); out.writeInt(2)
            repeat(4) { out.writeFloat(30f) }
        }
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        assertTrue(GeoidManager.loadGeoid("flat.gtx")) // as the geoid setting does
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project_settings))
        val settings = fragment<ProjectSettingsFragment>(activity).requireView()
        // The settings page shows the loaded grid by its file name.
        assertEquals("flat.gtx", settings.findViewById<TextView>(R.id.lblCurrentGeoid).text.toString())
        settings.findViewById<Button>(R.id.btnUpdateGeoidHeights).performClick()
        positive(fragment<ConfirmDialogFragment>(activity))
        // After confirming, ortho_ht must become elv minus the geoid height: 100 - 30 = 70. The
        // value is polled because the update finishes later.
        idleUntil {
            LoadingDialogs.openProject.value!!.rawQuery("SELECT ortho_ht FROM points WHERE uuid='v1';")!!
                .use { it.moveToFirst() && it.getDouble(0) == 70.0 }
        }
    }

    @Test
    fun projectAttributeAddedAndEditedIsReadBackAfterReopening() {
        project("Alpha", "Roads")
        project("Beta", "Wells")
        // Alpha is made the last project, so the new attribute is added to Alpha before any
        // switch.
        Prefs.prefs.edit().putString("LastOpenProject", "Alpha").commit()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project_attributes))
        val attributes = fragment<ProjectAttributesFragment>(activity)
        attributes.requireView().findViewById<ImageButton>(R.id.btnNewProjectAttribute).performClick()
        val editor = fragment<AttributeEditorFragment>(activity)
        editor.requireView().findViewById<EditText>(R.id.txtAttrName).setText("Surveyor")
        // Saving in the editor must add the attribute and close the editor.
        editor.requireView().findViewById<ImageButton>(R.id.btnSave).performClick()
        idleUntil { !editor.isAdded }
        val rows = attributes.requireView().findViewById<LinearLayout>(R.id.lstAttributes)
        // The new attribute appears as the only row in the list.
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).findViewById<EditText>(R.id.txtAttributeValue).setText("Maya")
        // Saving the typed value must clear the unsaved-changes flag at once, without idling.
        attributes.requireView().findViewById<ImageButton>(R.id.btnSaveAttributes).performClick()
        assertFalse(attributes.hasUnsavedChanges)

        // Switch to Beta and back to Alpha; the sidebar shows the saved value again.
        for (name in listOf("Beta", "Alpha")) {
            activity.onNavigationItemSelected(navItem(activity, R.id.nav_project))
            val sidebar = fragment<ProjectSidebarFragment>(activity)
            sidebar.requireView().findViewById<ListView>(R.id.lstProjects)
                .performItemClick(null, sidebar.adapter.projects.indexOf(name), 0)
            // Each switch must finish before the next sidebar is opened, so the final read comes
            // from Alpha reopened.
            idleUntil { LoadingDialogs.openProject.value?.projectName == name }
        }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project_attributes))
        val reopened = fragment<ProjectAttributesFragment>(activity)
        // The first row of the reopened fragment shows what was read back from Alpha's database
        // after the switches.
        val row = reopened.requireView().findViewById<LinearLayout>(R.id.lstAttributes).getChildAt(0)
        assertEquals("Surveyor", row.findViewById<TextView>(R.id.lblAttributeName).text.toString())
        assertEquals("Maya", row.findViewById<EditText>(R.id.txtAttributeValue).text.toString())
    }

    @Test
    fun newProjectNeedsANewValidName() {
        project("Alpha", "Roads")
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Alpha" }
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_project))
        fragment<ProjectSidebarFragment>(activity).requireView().findViewById<ImageButton>(R.id.btnNewProject).performClick()
        val sheet = fragment<NewProjectSheet>(activity)
        val name = sheet.requireView().findViewById<EditText>(R.id.txtName)
        // Three bad names must each show their own toast and leave the sheet open. Blank text is
        // refused. "alpha " clashes with Alpha once it is trimmed and compared without case. A
        // slash makes the name invalid.
        for ((typed, message) in listOf("  " to R.string.enter_project_name, "alpha " to R.string.project_name_exists,
                "a/b" to R.string.invalid_project_name)) {
            name.setText(typed)
            sheet.requireView().findViewById<Button>(R.id.btnCreateProject).performClick()
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
            assertTrue(sheet.isAdded)
        }
        // No project was created, and Alpha stays open.
        assertEquals(listOf("Alpha"), GeoUtils.listProjectNames())
        assertEquals("Alpha", LoadingDialogs.openProject.value?.projectName)
    }

    @Test
    fun importRefusesOtherFilesAndExistingNames() {
        // A plain text file must be refused as a project file.
        val other = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("x") }
        val clash = swm2("Field", "Trees")
        // The existing project is named field in lower case, so the incoming Field must clash with
        // it, as the toast text shows.
        project("field", "Roads")
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "field" }
        pick(activity, R.id.nav_import_project, other)
        // The toast is read without idling, so the refusal must be shown on the same turn as the
        // pick.
        assertEquals(activity.getString(R.string.invalid_project_file), ShadowToast.getTextOfLatestToast())
        pick(activity, R.id.nav_import_project, clash)
        assertEquals("Project having name Field exists!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("field"), GeoUtils.listProjectNames())
        // The refused import leaves the existing project and its Roads layer as they were.
        assertEquals(listOf("Roads"), layersOf("field"))
    }

    @Test
    fun swmzEntryOutsideItsFolderFailsTheImport() {
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "Evil.swmz")
        // The archive's only entry has a path that climbs two folders up, out of any folder it
        // could be unpacked into.
        ZipOutputStream(zip.outputStream()).use { zos ->
            zos.putNextEntry(ZipEntry("../../evil.txt")); zos.write(byteArrayOf(1)); zos.closeEntry()
        }
        val activity = start()
        idleUntil { activity.supportFragmentManager.fragments.any { it is OpenProjectDialog } }
        pick(activity, R.id.nav_import_project, zip)
        // The failure comes from background work, so the toast is polled.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.project_import_failed) }
        // Nothing may be written above the storage root, and no partial project may be left
        // behind.
        assertFalse(File(StorageDirs.storageRoot, "evil.txt").exists())
        assertEquals(emptyList<String>(), GeoUtils.listProjectNames())
    }

    @Test
    fun importingATemplateOfAnExistingNameAsksBeforeReplacing() {
        template("Census", "Houses", "Owner")
        val incoming = File(RuntimeEnvironment.getApplication().cacheDir, "Census.swmt")
        // The incoming copy is the real template, while the stored file is overwritten with "old",
        // so the result shows which file was kept.
        File(StorageDirs.templatesDir, "Census.swmt").copyTo(incoming)
        File(StorageDirs.templatesDir, "Census.swmt").writeText("old")
        val activity = start()
        idleUntil { activity.supportFragmentManager.fragments.any { it is OpenProjectDialog } }
        pick(activity, R.id.nav_import_template, incoming)
        val ask = fragment<ConfirmDialogFragment>(activity)
        (ask.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Declining must leave the stored file exactly as it was.
        assertEquals("old", File(StorageDirs.templatesDir, "Census.swmt").readText())
        pick(activity, R.id.nav_import_template, incoming)
        positive(fragment<ConfirmDialogFragment>(activity))
        assertEquals(activity.getString(R.string.template_imported), ShadowToast.getTextOfLatestToast())
        // Confirming replaces the file; having the same length as the incoming file shows that its
        // content was copied.
        assertEquals(incoming.length(), File(StorageDirs.templatesDir, "Census.swmt").length())
    }

    private fun startWith(intent: Intent): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ProjectHelper.getRequiredPermissions())
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun navItem(activity: MainActivity, id: Int) =
        activity.findViewById<NavigationView>(R.id.navView).menu.findItem(id)

    /**
     * Polls for the newest fragment of type T that is added and has a view, or a DialogFragment
     * whose dialog is showing. Because && binds tighter than ||, either condition alone is enough,
     * which covers both sheets and dialogs. Polling is needed because fragment transactions commit
     * on later looper turns.
     */
    private inline fun <reified T : Fragment> fragment(activity: MainActivity): T {
        var found: T? = null
        idleUntil {
            found = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isAdded && it.view != null || it is DialogFragment && it.dialog?.isShowing == true }
            found != null
        }
        return found!!
    }

    /**
     * Clicks the AlertDialog's positive button, then drains the looper so the work it posts has
     * run before the caller checks.
     */
    private fun positive(dialog: DialogFragment) {
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Picks [file] from the drawer item's document picker; the result comes back through the activity. */
    private fun pick(activity: MainActivity, itemId: Int, file: File) {
        activity.onNavigationItemSelected(navItem(activity, itemId))
        // The drawer item starts a document picker for a result. That request is answered with
        // RESULT_OK and a content URI for the file, the way a picker returns its choice.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uriOf(file)))
    }

    /**
     * Builds a content URI for the file under the provider's authority, so the app reads it as it
     * would any picked document.
     */
    private fun uriOf(file: File): Uri =
        FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "np.com.softwel.swmaps.provider", file)

    /**
     * Synchronizes on the layer list itself while copying the names. The cast fails the read if
     * any map layer is not a TrackLayer.
     */
    private fun mapLayerNames(activity: MainActivity) =
        synchronized(activity.viewModel.layerManager.layers.layers) { activity.viewModel.layerManager.layers.layers.map { (it as TrackLayer).layer.name } }

    private fun layersOf(name: String): List<String> {
        val db = ProjectDatabase(name, true)
        // The database is closed in finally, even when reading the layers throws.
        try { return ProjectHelper.getFeatureLayers(db).map { it.name } } finally { db.close() }
    }

    /**
     * Creates a project on disk with one point layer under a random id, plus a text field on that
     * layer when field is given. It closes the project so the activity can open it.
     */
    private fun project(name: String, layer: String, field: String? = null) {
        val db = ProjectDatabase(name, false)
        val layerId = UUID.randomUUID().toString()
        FeatureLayer(layerId, layer, GeometryType.Point, PointShape.Circle, -65536, -65536, 2, "", true, true, 0).save(db)
        if (field != null) AttributeField(UUID.randomUUID().toString(), layerId, field, AttributeType.Text, "", 0).save(db)
        db.close()
    }

    /** A template as the template export writes it (Templates/<name>.swmt). */
    private fun template(name: String, layer: String, field: String) {
        // The layer and field are built in a scratch project called tmp and copied row by row into
        // the new .swmt database. tmp is deleted afterwards, so it never shows up as a project.
        project("tmp", layer, field)
        val db = ProjectDatabase("tmp", true)
        app.project.db.ProjectDatabaseHelper(RuntimeEnvironment.getApplication(), "$name.swmt").writableDatabase.use { t ->
            ProjectHelper.getFeatureLayers(db).forEach { t.insert("feature_layers", null, it.toContentValues()) }
            // Attribute fields keep the layer id of the scratch layer, so they still point at the
            // copied layer.
            ProjectHelper.getAttributeFieldsAll(db).forEach { t.insert("attribute_fields", null, it.toContentValues()) }
            // template_name stores the name separately from the file name.
            t.execSQL("INSERT INTO template_info(attr,value) VALUES('template_name',?)", arrayOf(name))
        }
        db.close()
        File(StorageDirs.projectsDir, "tmp").deleteRecursively()
    }

    /** A project database file outside the Projects folder, holding one feature layer. */
    private fun swm2(name: String, layer: String): File {
        // The project is built in storage and its database copied into the cache folder. The
        // project folder is then deleted, so only the loose file remains for import.
        project(name, layer)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "$name.swm2")
        File(StorageDirs.projectsDir, "$name/database.swm2").copyTo(file, true)
        File(StorageDirs.projectsDir, name).deleteRecursively()
        return file
    }

    /** A legacy (version 20) .swmaps project in the schema ProjectDbHelper creates. */
    private fun legacySwmaps(file: File) {
        // Builds the old schema with plain SQL. It holds one point with a Code value, a two-vertex
        // track, two external layers, one data layer with one field, and a District attribute.
        // user_version 20 marks the format version.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE project_info(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);",
                "CREATE TABLE points(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, lat NUMBER,lon NUMBER,elv NUMBER,layer TEXT,description TEXT,time NUMBER, start_time NUMBER);",
                "CREATE TABLE layers(name TEXT,srcType TEXT,filename TEXT,z_index NUMBER,active NUMBER,path TEXT,cache NUMBER,sw_origin NUMBER);",
                "CREATE TABLE polylines(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, name TEXT,layer TEXT,description TEXT,closed INTEGER)",
                "CREATE TABLE polyline_points(line_id INTEGER,seq INTEGER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER, start_time NUMBER)",
                "CREATE TABLE photos(id INTEGER PRIMARY KEY AUTOINCREMENT,lat NUMBER,lon NUMBER,elv NUMBER,description TEXT,filename TEXT);",
                "CREATE TABLE tracks(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,color INTEGER,description TEXT)",
                "CREATE TABLE track_points(line_id INTEGER,seq INTEGER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER)",
                "CREATE TABLE shp_style(layername TEXT,field TEXT,value TEXT,point_shape TEXT,point_color INTEGER,line_color INTEGER,polygon_color INTEGER,line_width INTEGER,label_field TEXT)",
                "CREATE TABLE attribute_fields(item_layer TEXT,field TEXT, data_type TEXT,field_choices TEXT);",
                "CREATE TABLE attribute_data(item_id INTEGER,field TEXT, data_type TEXT, value TEXT,item_layer TEXT);",
                "CREATE TABLE data_layers(name TEXT,data_type TEXT, point_shape TEXT,point_color INTEGER,line_color INTEGER,polygon_color INTEGER,line_width INTEGER,active INTEGER,drawn INTEGER,label_field TEXT);",
                "CREATE TABLE project_attributes(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);",
                "INSERT INTO project_attributes(attr,value) VALUES('District','Kathmandu');",
                "INSERT INTO layers VALUES('Sheet','TILE','sheet.mbtiles',1,1,'/maps/sheet.mbtiles',0,0),('Osm','ONLINE_TILES','',2,1,'https://tile.example/{z}/{x}/{y}.png',1,0);",
                "INSERT INTO data_layers VALUES('Poles','Point','CIRCLE',-65536,-65536,-65536,2,1,1,'');",
                "INSERT INTO attribute_fields VALUES('Poles','Code','TEXT','');",
                "INSERT INTO points(uuid,lat,lon,elv,layer,description,time,start_time) VALUES('p-1',27.7,85.3,1300,'Poles','',1,1);",
                "INSERT INTO attribute_data VALUES(1,'Code','TEXT','P-7','Poles');",
                "INSERT INTO tracks(name,color,description) VALUES('Walk',-16776961,'');",
                "INSERT INTO track_points VALUES(1,0,27.7,85.3,1300,1),(1,1,27.71,85.31,1301,2);",
                "PRAGMA user_version=20;",
            ).forEach { db.execSQL(it) }
        }
    }
}
