/*
 * Wraps one accepted socket, opening its output and input streams at construction, and writes raw
 * bytes to it. Once closeFlag is set, either by close or by a failed write, writes are skipped and
 * TcpServer's periodic check closes and removes the client.
 */
package np.com.softwel.swmaps.libs.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

class TcpServerClient(private val clientId: Int, private val socket: Socket) {
    var closeFlag = false
    private val dataInputStream = DataInputStream(socket.getInputStream())
    private val dataOutputStream = DataOutputStream(socket.getOutputStream())
    public fun getClientId(): Int {
        return clientId
    }

    public fun getSocket(): Socket {
        return socket
    }

    fun close() {
        closeFlag = true
        // Each stream and the socket are closed in separate try blocks, so a failure on one does
        // not leave the others open.
        try {
            dataOutputStream.close()
        }
        catch (ex: Exception) {
            // ignore
        }

        try {
            dataInputStream.close()
        }
        catch ( ex: Exception) {
            // ignore
        }

        try {
            socket.close()
        }
        catch (ex: Exception) {
            // ignore
        }
    }

    fun write(data: ByteArray) {
        if (closeFlag) return
        try {
            dataOutputStream.write(data)
        }
        catch (ex: Exception) {
            closeFlag = true
        }
    }
}
