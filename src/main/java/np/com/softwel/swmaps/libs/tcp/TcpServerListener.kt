/*
 * Callbacks for server start, stop, client connection and error events.
 */
package np.com.softwel.swmaps.libs.tcp

interface TcpServerListener {
    fun tcpServerStarted()
    fun tcpServerStopped()
    fun tcpServerClientConnected(client: TcpServerClient)
    fun tcpError(ex: Exception)
}
