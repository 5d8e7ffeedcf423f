/*
 * Callbacks that TcpClient invokes for connection, data, disconnect and error events.
 */
package np.com.softwel.swmaps.libs.tcp

interface TcpClientListener {
    fun tcpConnected()
    fun tcpDisconnected()
    fun tcpReadDataLoop()
    fun tcpDataReceived(data: ByteArray)
    fun tcpError(ex: Exception)
}
