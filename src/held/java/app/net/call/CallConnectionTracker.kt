/*
 * Wraps one RealCall and its interceptor chain so connection-finding code can attach a connection
 * to the call, register and drop connect plans, ask about cancellation, the socket and whether the
 * request has a body, and clear a route from the client's failed-route set. All state it touches
 * lives on the call, the connection and the client's route database.
 */
package app.net.call

import app.net.Connection
import app.net.Route
import net.eltaria.InterceptorChain
import app.net.internal.NetUtil
import java.io.IOException
import java.net.Socket
import java.util.LinkedHashSet
import java.util.TimeZone

class CallConnectionTracker(
    val call: RealCall,
    val chain: InterceptorChain,
) {

    fun connectionAcquired(connection: RealConnection) {
        val timeZone: TimeZone = NetUtil.timeZone
        // A call takes at most one connection: acquiring again while call.connection is set throws
        // IllegalStateException.
        check(call.connection == null)
        call.connection = connection
        connection.calls.add(CallReference(call, call.callStackTrace))
    }

    fun addConnectPlan(plan: ConnectPlan) {
        call.connectPlans.add(plan)
    }

    fun connectStart(
        route: Route,
    ) {
        val inetSocketAddress = route.inetSocketAddress
        val proxy = route.proxy
    }

    fun getConnection(): RealConnection? = call.connection

    fun connectFailed(
        route: Route,
        e: IOException,
    ) {
        val inetSocketAddress = route.inetSocketAddress
        val proxy = route.proxy
    }

    fun connectEnd(
        route: Route,
    ) {
        val inetSocketAddress = route.inetSocketAddress
        val proxy = route.proxy
    }

    fun connectionReleased(connection: Connection) {}

    fun connectionClosed(connection: RealConnection) {}

    /**
     * Any method other than GET counts as having a body, so HEAD or DELETE also return true.
     */
    fun hasRequestBody(): Boolean = chain.request.method != "GET"

    fun isCanceled(): Boolean = call.canceled

    fun getSocket(): Socket? = call.socket()

    fun removeConnectPlan(plan: ConnectPlan) {
        call.connectPlans.remove(plan)
    }

    fun removeFailedRoute(route: Route) {
        val routeDatabase = call.client.routeDatabase
        synchronized(routeDatabase) {
            @Suppress("UNCHECKED_CAST")
            val failedRoutes = routeDatabase.failedRoutes as LinkedHashSet<Route>
            failedRoutes.remove(route)
        }
    }
}
