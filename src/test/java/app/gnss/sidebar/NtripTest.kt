/*
 * Runs a small NTRIP caster on a local server socket in a daemon thread and drives the NTRIP
 * sidebar against it. The tests save, edit, copy and delete caster credentials through dialogs,
 * read mountpoints from the caster's source table, and connect through GnssManager's secondary
 * connection. Once connected, the correction bytes must show up on the mocked Bluetooth receiver's
 * output, and the client's GGA upload is captured by the caster. Credentials live in the Room
 * database. tearDown closes the server, stops and clears the secondary connection, resets its
 * state and empties the credentials table, so each test starts with no saved caster.
 */
package app.gnss.sidebar

import android.content.DialogInterface
import android.os.Looper
import android.util.Base64
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.NtripClientCredentials
import app.dialogs.ConfirmDialogFragment
import app.gnss.GnssManager
import app.gnss.sidebar.GnssConnectionTest.Companion.closeAll
import app.gnss.sidebar.GnssConnectionTest.Companion.connect
import app.gnss.sidebar.GnssConnectionTest.Companion.openSidebar
import app.gnss.sidebar.GnssConnectionTest.Companion.pairedReceiver
import app.gnss2.ConnectionState
import app.gnss4.RtcmParser
import dialogs.NtripConnectionDialog
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NtripTest {

    /** A small caster on loopback: a source table for GET /, RTCM bytes for MOUNT1 with user:secret, 401 otherwise. */
    class Caster : Thread() {
        /**
         * Port 0 lets the system choose a free port, which fill and connectTo read back through
         * localPort. The backlog is 5.
         */
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        /**
         * Synchronized because each connection appends from its own thread while the test thread
         * reads. It holds request headers and, for MOUNT1 sessions, the uploaded GGA line.
         */
        val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
        // A short frame, an empty frame, then the RTCM standard's example 1005 (base station at ECEF
        // 1114104.5999, -4850729.7108, 3975521.4643 m); the last two with their CRC-24Q.
        val rtcm = byteArrayOf(0xD3.toByte(), 0x00, 0x02, 0x10, 0x20, 0x01, 0x02, 0x03) +
            "D3000047EA4B".hexToByteArray() + "D300133ED7D30202980EDEEF34B4BD62AC0941986F33360B98".hexToByteArray()

        /**
         * Starting in init means the server is already listening when the property is created for
         * each test. Daemon status keeps a thread blocked in accept from holding the JVM open.
         */
        init { isDaemon = true; start() }

        override fun run() {
            while (!server.isClosed) {
                // Closing the server in tearDown makes accept throw, which ends this loop.
                val s = try { server.accept() } catch (e: Exception) { return }
                // Each connection gets its own thread, so a long MOUNT1 session does not block the
                // source-table request or a later connection.
                Thread {
                    s.use {
                        val req = readHeader(s.getInputStream())
                        requests.add(req)
                        val out = s.getOutputStream()
                        when {
                            // The trailing space in the match keeps "GET /MOUNT1" out of this
                            // branch. The two STR lines are sent in this order, and the picker
                            // test relies on that order.
                            req.startsWith("GET / ") -> out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n" +
                                "STR;MOUNT1;Town;RTCM 3.2;;2;GPS;NET;NPL;27.70;85.30;0;0;sNTRIP;none;B;N;9600;\r\n" +
                                "STR;MOUNT2;City;RTCM 3.2;;2;GPS;NET;NPL;27.70;85.30;0;0;sNTRIP;none;B;N;9600;\r\n" +
                                "ENDSOURCETABLE\r\n").toByteArray())
                            // Both the mountpoint and the exact Basic header must match; anything
                            // else, including a wrong password, gets the 401 branch.
                            req.startsWith("GET /MOUNT1 ") && req.contains("Authorization: Basic " + auth("user", "secret")) -> {
                                out.write("ICY 200 OK\r\n\r\n".toByteArray()); out.flush()
                                // The pause sends the response line and the RTCM bytes as two
                                // separate writes.
                                Thread.sleep(500)
                                out.write(rtcm); out.flush()
                                // The client uploads its position as a GGA line.
                                s.soTimeout = 8000
                                // Waits up to 8 s for the uploaded line. A timeout or error stores
                                // an empty string instead, and the 5 s sleep then keeps the socket
                                // open while the test asserts the Connected state.
                                requests.add(try { s.getInputStream().bufferedReader().readLine() } catch (e: Exception) { "" })
                                Thread.sleep(5000)
                            }
                            else -> out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".toByteArray())
                        }
                        out.flush()
                    }
                }.start()
            }
        }

        /**
         * Reads one byte at a time, so nothing past the blank line is consumed and the GGA line
         * can still be read afterwards by the buffered reader. Stops early at end of stream. Bytes
         * map to chars one-to-one, so only ASCII headers come out intact.
         */
        private fun readHeader(input: InputStream): String {
            val sb = StringBuilder()
            while (!sb.endsWith("\r\n\r\n")) {
                val c = input.read()
                if (c < 0) break
                sb.append(c.toChar())
            }
            return sb.toString()
        }
    }

    private val caster = Caster()

    @After
    fun tearDown() {
        caster.server.close()
        GnssManager.secondaryConnection?.restart(false)
        GnssManager.secondaryConnection = null
        GnssManager.secondaryConnectionState.value = ConnectionState.NotConnected
        val dao = AppDatabaseHolder.database.ntripClientDao()
        // Removes every saved caster so the next test's sidebar again finds none and asks to
        // create one.
        performBlocking(dao.db, false, true) { c -> c.prepare("DELETE FROM NtripClientCredentials").use { it.step() } }
        closeAll()
    }

    private fun dialogOf(activity: MainActivity, type: Class<out DialogFragment>): AlertDialog {
        // Waits until a fragment of the given type has a showing dialog; last picks the newest
        // when several such fragments exist.
        idleUntil { activity.supportFragmentManager.fragments.any { type.isInstance(it) && (it as DialogFragment).dialog?.isShowing == true } }
        return (activity.supportFragmentManager.fragments.last { type.isInstance(it) } as DialogFragment).dialog as AlertDialog
    }

    private fun fill(dialog: AlertDialog, name: String, mount: String) {
        dialog.findViewById<android.widget.EditText>(R.id.txtName)!!.setText(name)
        dialog.findViewById<android.widget.EditText>(R.id.txtAddress)!!.setText("127.0.0.1")
        dialog.findViewById<android.widget.EditText>(R.id.txtPort)!!.setText(caster.server.localPort.toString())
        dialog.findViewById<android.widget.EditText>(R.id.txtMountpoint)!!.setText(mount)
        dialog.findViewById<android.widget.EditText>(R.id.txtUserName)!!.setText("user")
        dialog.findViewById<android.widget.EditText>(R.id.txtPassword)!!.setText("secret")
    }

    /**
     * Reduces rows to sorted "name/mountpoint" strings so comparisons ignore database order.
     */
    private fun saved() = AppDatabaseHolder.database.ntripClientDao().loadAll().map { it.name + "/" + it.mountpoint }.sorted()

    @Test
    fun addEditCopyAndDeleteACasterFromTheSidebar() {
        val activity = openSidebar(R.id.nav_gps_ntrip)
        // No saved caster yet: the sidebar asks to create one.
        dialogOf(activity, ConfirmDialogFragment::class.java).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var dlg = dialogOf(activity, NtripConnectionDialog::class.java)
        fill(dlg, "Base", "MOUNT1")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { saved() == listOf("Base/MOUNT1") }
        val list = activity.findViewById<ListView>(R.id.lstNtrip)
        idleUntil { list.adapter.count == 1 }

        // A fresh view is built on each call, so it reflects the adapter's current data.
        fun row() = list.adapter.getView(0, null, list)
        row().findViewById<android.view.View>(R.id.btnEdit).performClick()
        dlg = dialogOf(activity, NtripConnectionDialog::class.java)
        assertEquals("MOUNT1", dlg.findViewById<android.widget.EditText>(R.id.txtMountpoint)!!.text.toString())
        dlg.findViewById<android.widget.EditText>(R.id.txtMountpoint)!!.setText("MOUNT2")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { saved() == listOf("Base/MOUNT2") }

        row().findViewById<android.view.View>(R.id.btnEdit).performClick()
        dlg = dialogOf(activity, NtripConnectionDialog::class.java)
        dlg.findViewById<android.widget.EditText>(R.id.txtName)!!.setText("Base copy")
        // The neutral button saves a copy under the new name and keeps the original.
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // "Base copy" sorts before "Base/" because a space comes before '/' in character order.
        idleUntil { saved() == listOf("Base copy/MOUNT2", "Base/MOUNT2") && list.adapter.count == 2 }

        // Deletes whichever row is first; only the remaining count is checked.
        row().findViewById<android.view.View>(R.id.btnDelete).performClick()
        dialogOf(activity, ConfirmDialogFragment::class.java).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { saved().size == 1 && list.adapter.count == 1 }
    }

    @Test
    fun mountpointsComeFromTheCastersSourceTable() {
        val activity = openSidebar(R.id.nav_gps_ntrip)
        dialogOf(activity, ConfirmDialogFragment::class.java).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dlg = dialogOf(activity, NtripConnectionDialog::class.java)
        fill(dlg, "Base", "")
        dlg.findViewById<android.view.View>(R.id.btnScanMountpoint)!!.performClick()
        // The picker is the latest dialog and must list both STR entries from the caster's source
        // table.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("MOUNT1", picker.listView.adapter.getItem(0))
        // Position 1 is MOUNT2, the second STR line, and it must land in the mountpoint field.
        picker.listView.performItemClick(picker.listView.adapter.getView(1, null, picker.listView), 1, 1)
        idleUntil { dlg.findViewById<android.widget.EditText>(R.id.txtMountpoint)!!.text.toString() == "MOUNT2" }
    }

    private fun connectTo(mount: String, password: String): Pair<MainActivity, java.io.PipedInputStream> {
        val socket = connect(pairedReceiver("00:11:22:33:44:88", "Rover GNSS"))
        // Dated after the evaluation deadline: the GGA sent to the caster still carries the parsed position.
        shadowOf(socket).inputStreamFeeder.write(GnssConnectionTest.epoch())
        // The caster is stored directly in the database, so the sidebar opens with it already
        // listed and btnConnect acts on it.
        val dao = AppDatabaseHolder.database.ntripClientDao()
        performBlocking(dao.db, false, true) { c ->
            dao.insertAdapter.insert(c, NtripClientCredentials(0, "Base", "127.0.0.1", caster.server.localPort, mount, "user", password, 1, true))
        }
        val activity = openSidebar(R.id.nav_gps_ntrip)
        activity.findViewById<android.view.View>(R.id.btnConnect).performClick()
        // The receiver socket's output sink is returned, so tests can read what the app wrote to
        // the receiver.
        return activity to shadowOf(socket).outputStreamSink
    }

    @Test
    fun aConnectionSendsItsCredentialsAndPassesCorrectionsToTheReceiver() {
        val (activity, sink) = connectTo("MOUNT1", "secret")
        // The receiver also gets the instrument model's connect commands; the corrections follow.
        val got = java.io.ByteArrayOutputStream()
        idleUntil {
            // Drains whatever bytes are available on each poll. ISO_8859_1 maps every byte to one
            // char, so binary RTCM can be searched as a substring.
            while (sink.available() > 0) got.write(sink.read())
            String(got.toByteArray(), Charsets.ISO_8859_1).contains(String(caster.rtcm, Charsets.ISO_8859_1))
        }
        // The empty frame does not stall the parser: the base position from the 1005 is read.
        idleUntil { RtcmParser.position.value!!.latitude != 0.0 }
        assertEquals(38.8047594, RtcmParser.position.value!!.latitude, 1e-6)
        assertEquals(-77.0647736, RtcmParser.position.value!!.longitude, 1e-6)
        assertTrue(caster.requests.any { it.startsWith("GET /MOUNT1 HTTP/1.0\r\n") && it.contains("Authorization: Basic " + auth("user", "secret")) })
        assertEquals(ConnectionState.Connected, GnssManager.secondaryConnectionState.value)
        idleUntil { caster.requests.any { it.startsWith("\$GPGGA,") } }
        val gga = caster.requests.first { it.startsWith("\$GPGGA,") }
        // The NMEA checksum is the XOR of every character between '$' and '*', written as two
        // uppercase hex digits.
        val body = gga.substring(1, gga.indexOf('*'))
        assertEquals("%02X".format(body.fold(0) { ck, c -> ck xor c.code }), gga.substringAfter('*'))
        // Latitude and longitude use the ddmm.mmmm and dddmm.mmmm layouts, followed by a fix
        // quality of 4.
        assertTrue(gga, gga.contains(",4530.0000,N,00715.0000,E,4,"))
        idleUntil { activity.findViewById<TextView>(R.id.btnConnect).text == activity.getString(R.string.disconnect) }
        assertEquals(activity.getString(R.string.connected), activity.findViewById<TextView>(R.id.lblNtripStatus).text)
    }

    @Test
    fun badCredentialsShowTheError() {
        // The wrong password makes the caster answer with 401.
        val (activity, _) = connectTo("MOUNT1", "wrong")
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connection_failed) }
        // Runs the main-looper tasks still pending after the toast before the state and button
        // text are asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.NotConnected, GnssManager.secondaryConnectionState.value)
        assertEquals(activity.getString(R.string.connect), activity.findViewById<TextView>(R.id.btnConnect).text)
    }

    companion object {
        /**
         * NO_WRAP keeps the encoded value on one line, as the caster's contains check on the
         * header requires.
         */
        fun auth(user: String, pass: String): String = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
    }
}
