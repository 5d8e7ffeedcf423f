/*
 * Runs a project upload end to end against an Apache FtpServer bound to loopback inside the test
 * process. Each test starts the server with one user, seeds a "Survey" project, opens the upload
 * sheet from the drawer, fills in the server, user, password and folder, and clicks upload. It
 * then waits until a notification shows one of three result texts and checks that text and the
 * server's folder. The server, the WorkManager instance and the open project are shared state that
 * stop tears down after every test.
 */
package np.com.softwel.swmaps.export.ftp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.EditText
import androidx.work.impl.WorkManagerImpl
import app.callbacks.LoadingDialogs
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.zip.ZipFile
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.export.ExportTest
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.Authority
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.ftp.FtpUploadSheet

/** FTP upload (job 24): nav_upload -> FtpUploadSheet -> FtpUploadWorker, to a server on loopback. */
@RunWith(RobolectricTestRunner::class)
class FtpUploadTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: FtpServer? = null

    @After
    fun stop() {
        // The safe call covers a test that failed before startServer ran, when no server exists
        // yet.
        server?.stop()
        // Clears the process-wide WorkManager instance so the worker set up for this test does not
        // carry into the next one.
        WorkManagerImpl.setDelegate(null)
        MainActivityTest.closeProject()
    }

    /** Starts a server on a free loopback port with user "surveyor", whose home holds the folder "uploads". */
    private fun startServer(home: File): Int {
        File(home, "uploads").mkdirs()
        val factory = FtpServerFactory()
        // Port 0 lets the system pick a free port, which is known only once the server has
        // started, so the port is read back from the listener after start.
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener())
        factory.userManager.save(BaseUser().apply {
            name = "surveyor"; password = "secret"; homeDirectory = home.path
            // WritePermission is the only authority granted, which is what lets the user store the
            // archive in its home.
            authorities = listOf<Authority>(WritePermission())
        })
        server = factory.createServer().also { it.start() }
        return factory.getListener("default").port
    }

    private fun resultText(context: Context): CharSequence? {
        // Only these three texts count as a result, so any other notification is ignored and the
        // result is null until the worker posts one of them; the first matching notification wins.
        val texts = listOf(R.string.upload_complete, R.string.upload_failed, R.string.incorrect_username_or_password).map { context.getString(it) }
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT) }.firstOrNull { it in texts }
    }

    /** Fills the sheet opened from nav_upload and waits for the worker's result notification. */
    private fun upload(home: File, password: String): CharSequence? {
        val port = startServer(home)
        ExportTest.startWorkManager()
        ExportTest.makeSurvey()
        val activity = MainActivityTest.start()
        // The drawer item is used only after the project has loaded, since the sheet uploads the
        // open project.
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_upload))
        lateinit var sheet: FtpUploadSheet
        // The sheet is found in the fragment list, and its binding is non-null only once its view
        // exists; the also block keeps the found sheet for the steps below.
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<FtpUploadSheet>().firstOrNull()?.also { sheet = it }?.binding != null }
        sheet.binding!!.run {
            (txtServerAddress as EditText).setText("127.0.0.1:$port")
            (txtUsername as EditText).setText("surveyor")
            (txtPassword as EditText).setText(password)
            (txtDestinationFolder as EditText).setText("uploads")
            // The click hands the upload to the worker, so the result comes later, in a
            // notification rather than on the sheet.
            btnUpload.performClick()
        }
        // Reads the notifications again after the wait, because idleUntil gives back no value.
        idleUntil { resultText(activity) != null }
        return resultText(activity)
    }

    @Test
    fun uploadPutsTheProjectArchiveOnTheServer() {
        val home = folder.newFolder("ftp")
        // With the right password the worker reports completion, and the archive must be a zip
        // named after the project that holds the project file under Projects.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_complete), upload(home, "secret"))
        ZipFile(File(home, "uploads/Survey.swmz")).use { zip ->
            assertTrue(zip.getEntry("Projects/Survey.swm2") != null)
        }
    }

    @Test
    fun aRefusedLoginUploadsNothing() {
        val home = folder.newFolder("ftp")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_username_or_password), upload(home, "wrong"))
        // startServer made the uploads folder, so list() is non-null here, and zero entries shows
        // that the refused login stored nothing.
        assertEquals(0, File(home, "uploads").list()!!.size)
    }
}
