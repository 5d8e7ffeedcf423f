/*
 * Connects to a TCP server on a background thread, hands each chunk of bytes it reads to a
 * listener, and writes raw bytes back. connect starts a ClientThread, which opens the socket,
 * loops on blocking reads that have a timeout, and then calls stop. The socket and its streams are
 * shared between that thread and callers of write and stop. stop sets them to null, so any later
 * write does nothing. Set listener before calling connect, because setupSocket reports
 * tcpConnected or tcpError as soon as the thread runs.
 */
package np.com.softwel.swmaps.libs.tcp

import android.util.Log
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

class TcpClient(val address: String, val port: Int) {
    private var socket: Socket? = null
    private var reader: InputStream? = null
    private var writer: DataOutputStream? = null
    var listener: TcpClientListener? = null
    /**
     * One 16384-byte buffer is reused by every read, so each chunk is copied out before it is
     * passed on.
     */
    private val readBuffer = ByteArray(TCP_BUFFER_SIZE)
    private var stopClientRequested = false
    private var connectionThread: Thread? = null

    inner class ClientThread: Runnable {
        override fun run() {
            setupSocket()
            readDataLoop()
            stop()
        }
    }
    private fun readDataLoop() {
        while (socket?.isConnected == true && !stopClientRequested) {
            listener?.tcpReadDataLoop()

            // When the read times out, this stays 0, so neither branch below runs and the loop
            // checks the stop flag again.
            var dataLen = 0

            try {
                dataLen = reader!!.read(readBuffer)
            }
            catch (e: SocketTimeoutException) {
                // no data arrived within the socket timeout; keep reading
            }
            catch (e: Exception) {
                e.printStackTrace()
                // If stop closed the stream from another thread, stopClientRequested is already
                // true, so the exception this causes is not reported as an error.
                if (!stopClientRequested) {
                    // close or error states will not request stop
                    // this is either close or error state. Don't allow to continue
                    listener?.tcpError(e)
                }
                break
            }

            // reading finished
            if (dataLen > 0) {
                // valid data
                // pass the data received to the listener
                val receivedData = ByteArray(dataLen)
                // This is a new array of exactly dataLen bytes (for example 300 of the 16384), so
                // the listener keeps data that the next read would overwrite.
                readBuffer.copyInto(receivedData, 0, 0, dataLen)
                listener?.tcpDataReceived(receivedData)
            } else if (dataLen < 0) {
                // this connection is closed.
                listener?.tcpError(EOFException("TCP Read Error"))
                break
            }
        }
    }
    private fun setupSocket() {
        try {
            val iNetAddress = InetAddress.getByName(address)
            socket = Socket(iNetAddress, port)

            if (socket != null) {
                socket!!.keepAlive = true
                socket!!.soTimeout = TCP_SOCKET_TIMEOUT

                reader = socket!!.getInputStream()
                writer = DataOutputStream(socket!!.getOutputStream())
                listener?.tcpConnected()
            }
        } catch (ex: Exception) {
            listener?.tcpError(ex)
        }
    }
    fun connect() {
        stopClientRequested = false
        connectionThread = Thread(ClientThread())
        connectionThread!!.start()
    }
    fun isConnected(): Boolean {
        return socket?.isConnected ?: false
    }

    @Synchronized
    fun stop() {
        // This is read before the socket is set to null, so tcpDisconnected fires only when a
        // connected socket existed; a second stop, or a stop after a failed setup, finds socket
        // null and reports nothing.
        val emitClosed = isConnected()
        stopClientRequested = true

        if (reader != null) {
            reader!!.close()
        }

        if (writer != null) {
            writer!!.close()
        }

        if (socket != null) {
            socket!!.close()
        }

        reader = null
        writer = null
        socket = null
        if (emitClosed) {
            Log.e("TCP_SERVER", "Connection closed")
            listener?.tcpDisconnected()
        }
    }

    fun write(data: ByteArray) {
        try {
            writer?.write(data)
        }
        catch (ex: Exception) {
            listener?.tcpError(ex)
        }
    }
}
