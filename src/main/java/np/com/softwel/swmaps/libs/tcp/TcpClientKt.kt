/*
 * Read buffer size in bytes (16 KiB) and client read timeout in milliseconds.
 */
package np.com.softwel.swmaps.libs.tcp

const val TCP_BUFFER_SIZE = 1024 * 16
const val TCP_SOCKET_TIMEOUT = 6000
