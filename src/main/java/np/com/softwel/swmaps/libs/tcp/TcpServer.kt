/*
 * Listens on a port, keeps a list of accepted client connections, and sends written bytes to all
 * of them. start launches two threads: ServerThread opens the ServerSocket and loops on accept,
 * adding each new TcpServerClient; ServerClientThread checks the list every 500 ms and closes and
 * drops clients whose closeFlag is set. Those threads and callers of write and getClientCount all
 * share the clients list, so every access locks on it. stop clears isRunning, which ends both
 * loops, then closes the listening socket and all clients.
 */
package np.com.softwel.swmaps.libs.tcp

import android.util.Log
import java.net.ServerSocket
import java.net.SocketTimeoutException

class TcpServer(val port: Int) {
    val TAG = "TCPSVR"
    private var serverSocket: ServerSocket? = null
    private var clients = ArrayList<TcpServerClient>()
    private var serverThread: Thread? = null
    private var clientThread: Thread? = null
    /**
     * Volatile so that both worker threads see stop clear it and leave their loops.
     */
    @Volatile private var isRunning = false
    /**
     * Ids count up from 0 in the order clients are accepted (0, 1, 2, ...) and start again at 0
     * after stop.
     */
    private var nextClientId = 0
    var listener: TcpServerListener? = null


    inner class ServerThread: Runnable {
        override fun run() {
            setupSocket()
            readDataLoop()
            stop()
        }
    }

    inner class ServerClientThread: Runnable {
        override fun run() {
            while (isRunning) {
                // remove any dead/closed clients
                synchronized(clients) {
                    for (client in clients) {
                        if (client.closeFlag) {
                            // time to clean up
                            client.close()
                        }
                    }

                    // Each flagged client was closed in the loop above before it is removed, so
                    // its socket is released and not just dropped from the list.
                    clients.removeAll {
                        it.closeFlag
                    }
                }
                Thread.sleep(500)
            }
        }
    }

    private fun readDataLoop() {
        // endless loop waiting for client connection
        while (isRunning) {
            try {
                if (serverSocket != null) {
                    // Any exception here other than an accept timeout, including the one accept throws once stop() closes the
                    // socket, ends the loop through stop().
                    val socket = serverSocket!!.accept()
                    // Gives each accepted client socket a 60 s read timeout.
                    socket.soTimeout = 1000 * 60
                    Log.i(TAG, "New client: $socket")

                    val newClient = TcpServerClient(nextClientId, socket)
                    synchronized(clients) { clients.add(newClient) }
                    nextClientId++
                } else {
                    Log.e(TAG, "Couldn't create ServerSocket!")
                    stop()
                }
            } catch (ex: SocketTimeoutException) {
                // no client connected within the timeout, keep waiting
            } catch (ex: Exception) {
                stop()
            }
        }
    }

    private fun setupSocket() {
        try {
            serverSocket = ServerSocket(port)
            // accept gives up after 60 s with a SocketTimeoutException, so readDataLoop rechecks
            // isRunning at least once a minute.
            serverSocket!!.soTimeout = 1000 * 60
            listener?.tcpServerStarted()
        } catch (ex: Exception) {
            // This clears isRunning, so readDataLoop on this thread exits without trying to
            // accept.
            stop()
            listener?.tcpError(ex)
        }
    }

    fun start() {
        // Set before the threads start so that neither loop exits on its first check.
        isRunning = true
        serverThread = Thread(ServerThread())
        serverThread!!.start()

        clientThread = Thread(ServerClientThread())
        clientThread!!.start()
    }

    fun stop() {
        isRunning = false

        if (serverSocket != null) {
            serverSocket!!.close()
        }

        synchronized(clients) {
            for (client in clients) {
                client.close()
            }

            clients.clear()
        }
        nextClientId = 0
        Log.e("TCP_SERVER", "Connection closed")
        listener?.tcpServerStopped()
    }

    fun getClientCount(): Int {
        // The count includes clients already flagged to close until the next check removes them.
        return synchronized(clients) { clients.count() }
    }

    val isServerRunning: Boolean
        get() {
            return isRunning
        }


    fun write(data: ByteArray) {
        // write to all connected clients
        synchronized(clients) {
            for (client in clients) {
                try {
                    // TcpServerClient.write records its own failures in closeFlag, and the client
                    // thread then closes that client within about 500 ms.
                    client.write(data)
                }
                catch (ex: Exception) {
                    // something went wrong. close client
                    client.closeFlag = true
                }
            }
        }
    }
}
