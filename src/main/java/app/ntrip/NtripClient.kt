/*
 * Connects to an NTRIP caster over TCP, requests one mount point and forwards the correction bytes
 * to a listener. open registers this object as the TcpClient listener and connects. tcpConnected
 * then sends a version 1 or version 2 request with optional Basic authentication and, for version
 * 2, an optional Ntrip-GGA header. tcpDataReceived reads status lines until one contains " 200
 * OK"; after that every chunk goes straight to the listener. While authorized with sendGga set,
 * tcpReadDataLoop resends the current GGA sentence at most every 5 seconds.
 */
package app.ntrip

import android.util.Base64
import android.util.Log
import app.database.gnss.NtripClientCredentials
import app.gnss.GnssManager
import app.gnss2.NmeaOutput
import app.gnss3.NmeaParser
import np.com.softwel.swmaps.libs.tcp.TcpClient
import np.com.softwel.swmaps.libs.tcp.TcpClientListener
import java.net.ConnectException

internal class NtripClient : NmeaOutput, TcpClientListener {
    private val host: String
    private val port: Int
    private val mountPoint: String
    private val userName: String
    private val password: String
    private val sendGga : Boolean
    private val version: NtripVersion
    private val client: TcpClient

    constructor(credentials: NtripClientCredentials) {
        // first throws NoSuchElementException if no NtripVersion has the stored code.
        version = NtripVersion.entries.first { it.code == credentials.ntripVersion }

        host = credentials.address
        port = credentials.port
        mountPoint = credentials.mountpoint
        userName = credentials.username
        password = credentials.password
        sendGga = credentials.sendGga

        // The credential name becomes the label returned by getLabel.
        prefix = credentials.name
        client = TcpClient(host, port)
    }


    override fun getLabel(): String {
        return prefix
    }

    override fun isReady(): Boolean {
        // Reflects only the TCP connection, not whether the caster accepted the request.
        return client.isConnected()
    }

    override fun open() {
        client.listener = this
        client.connect()
    }

    override fun reset() {
        client.stop()
    }

    override fun write(data: ByteArray) {
        // Data written while disconnected is dropped.
        if(client.isConnected()){
            client.write(data)
        }
    }

    /** Here we send NTRIP request... */
    override fun tcpConnected() {
        // Header lines are joined with CR LF and end with an empty line, as HTTP requests require.
        val request = when(version){
            NtripVersion.V1 -> {
                listOf(
                    "GET /$mountPoint HTTP/1.0",
                    "Host: $host:$port",
                    "User-Agent: NTRIP SwMaps/3.0.14.1",
                    "Accept: */*",
                    "Connection: close",
                ).let {
                    if (userName.isNotBlank()) {
                        val auth = "$userName:$password".toByteArray()
                        // NO_WRAP keeps the encoded value on one line; a line break would split
                        // the header. For example, "user:pass" encodes as "dXNlcjpwYXNz".
                        val encodedAuth = Base64.encodeToString(auth, Base64.NO_WRAP)
                        it.plus("Authorization: Basic $encodedAuth")
                    } else {
                        it
                    }
                }.joinToString("\r\n") + "\r\n\r\n"

            }
            NtripVersion.V2 -> {
                listOf(
                    "GET /$mountPoint HTTP/1.1",
                    "Host: $host:$port",
                    "Ntrip-Version: Ntrip/2.0",
                    "User-Agent: NTRIP SwMaps/3.0.14.1",
                    "Accept: */*",
                    "Connection: close",
                ).let {
                    if(sendGga){
                        val source = GnssManager.gnssSource
                        // buildGga must run first, because the header below reads the sentence it
                        // leaves on the source.
                        NmeaParser.buildGga(source)
                        val gga = source.ggaSentence
                        // With no GGA sentence available yet, the header is omitted. The sentence
                        // ends in CR LF, which inside the header would end the request early.
                        if (gga.isNotBlank()) {
                            it.plus("Ntrip-GGA: ${gga.trim()}")
                        } else {
                            it
                        }
                    }else{
                        it
                    }
                }.let {
                    if (userName.isNotBlank()) {
                        val auth = "$userName:$password".toByteArray()
                        val encodedAuth = Base64.encodeToString(auth, Base64.NO_WRAP)
                        it.plus("Authorization: Basic $encodedAuth")
                    } else {
                        it
                    }
                }.joinToString("\r\n") + "\r\n\r\n"
            }
        }

        // The request is sent as US-ASCII bytes.
        val send = request.toByteArray(Charsets.US_ASCII)
        client.write(send)

        // Credentials are masked before logging
        Log.i("NTRIP CMD", request.replace(Regex("Authorization: Basic \\S+"), "Authorization: Basic ***"))
    }

    /**
     * Set by the first " 200 OK" line and cleared on errors and disconnects; it decides whether
     * incoming data is parsed as headers or forwarded.
     */
    var authorized = false

    override fun tcpDataReceived(data: ByteArray) {
        if (authorized) {
            listener?.onData(data)
            // The chunk size is added to buffer after forwarding.
            buffer.add(data.size)
        } else {
            // Try to parse as NTRIP response
            val resp = String(data, Charsets.US_ASCII)

            Log.i("NTRIP RECV", resp)

            resp.split("\r\n").forEach { line ->
                Log.e("NTRIP", line)
                // This also matches the "ICY 200 OK" reply, and onConnected fires only once
                // because later lines see authorized already set.
                if (line.contains(" 200 OK") && !authorized) {
                    authorized = true
                    listener?.onConnected()
                }

                if (!authorized) {
                    // Only a status line ("HTTP/1.1 404 Not Found", "ICY 401 ...") carries a code;
                    // every 4xx or 5xx code is an error.
                    val statusCode = Regex("^(?:HTTP/\\d\\.\\d|ICY|SOURCETABLE)\\s+(\\d{3})")
                        .find(line.trim())?.groupValues?.get(1)?.toInt()
                    if (statusCode == 401) {
                        authorized = false
                        listener?.onError(this, AppException("Unauthorized!"))
                        reset()
                    }else if (statusCode != null && statusCode >= 400) {
                        authorized = false
                        listener?.onError(this, AppException(line.trim()))
                        reset()
                    }
                }
            }
        }
    }

    override fun tcpDisconnected() {
        // The listener is notified before the flag is cleared; the next connection parses headers
        // again.
        listener?.onDisconnected(this)
        authorized = false
    }

    override fun tcpError(ex: Exception) {
        // Every exception is printed and then passed to the listener's onError.
        ex.printStackTrace()
        if (ex is ConnectException){
            listener?.onError(this,ex)
        }else{
            listener?.onError(this,ex)
        }
    }

    /**
     * Starting at 0 means the first loop pass after authorization sends a GGA immediately.
     */
    var lastGgaTime = 0L

    override fun tcpReadDataLoop() {
        if (authorized && sendGga){
            // For example, a sentence sent at 10000 ms is next sent on the first pass after 15000
            // ms.
            if (System.currentTimeMillis()-lastGgaTime>5000){
                val source = GnssManager.gnssSource
                Log.e("NTRIP", "Send GGA ${source.ggaSentence}")
                val send = source.ggaSentence.toByteArray(Charsets.US_ASCII)
                client.write(send)
                lastGgaTime = System.currentTimeMillis()
            }
        }
    }
}
