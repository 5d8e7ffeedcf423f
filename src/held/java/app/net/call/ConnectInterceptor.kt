/*
 * Finds a connection for the call, builds a codec for it, installs a CallExchange on the call and
 * forwards the request down a copy of the chain carrying that exchange. On entry the call must be
 * active with neither request nor response open, and both flags are set before proceeding.
 */
package app.net.call

import app.net.HttpResponse
import app.net.Interceptor
import app.net.framed.CodecExchange
import app.net.http.ConnectionCodec
import net.eltaria.InterceptorChain
import app.net.plain.HttpExchange
import app.stream.ByteSourceWrapper
import app.stream.ShapeSource
import java.io.IOException
import java.util.concurrent.TimeUnit

object ConnectInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: InterceptorChain): HttpResponse {
        val call = chain.call
        synchronized(call) {
            check(call.active) { "released" }
            check(!call.responseOpen)
            check(!call.requestOpen)
        }
        val connectionFinder = call.connectionFinder!!
        val connection = connectionFinder.find()
        val client = call.client
        val streams = connection.streams
        val codecHandle = connection.codecHandle
        // A codec handle selects CodecExchange; otherwise the plain exchange uses the socket and
        // stream wrappers directly, so the chain's read timeout goes to both the socket and the
        // source, and its write timeout to the sink.
        val codec: ConnectionCodec = if (codecHandle != null) {
            CodecExchange(client, connection, chain, codecHandle)
        } else {
            connection.socket.soTimeout = chain.readTimeoutMillis
            val sourceTimeout = (streams.secondary as ByteSourceWrapper).source.timeout()
            val delta = chain.readTimeoutMillis.toLong()
            val unit = TimeUnit.MILLISECONDS
            sourceTimeout.setTimeoutMillis(delta)
            (streams.tertiary as ShapeSource).sink.timeout().setTimeoutMillis(chain.writeTimeoutMillis.toLong())
            HttpExchange(client, connection, streams)
        }
        val exchange = CallExchange(call, connectionFinder, codec)
        call.currentExchange = exchange
        call.exchange = exchange
        synchronized(call) {
            call.requestOpen = true
            call.responseOpen = true
        }
        // Cancellation is checked only after the exchange is installed and both flags are set, so
        // a call canceled during connection finding still fails here.
        if (call.canceled) {
            throw IOException("Canceled")
        }
        return chain.copy(exchange = exchange).proceed(chain.request)
    }
}
