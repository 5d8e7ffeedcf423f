/*
 * Runs an OkHttp request through WebTileLayerProvider's shared client on the IO dispatcher,
 * suspending until it completes, and returns the response with its whole body as text.
 */
package app.project.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.libs.okhttp.extensions.await
import okhttp3.Request
import okhttp3.Response

suspend fun WebTileLayerProvider.fetchResponseBody(call: Request): Pair<Response, String?> {
    var response: Response? = null
    var responseCode = 0
    var str: String? = null

    // Executes the request and reads the whole body as text
    withContext(Dispatchers.IO) {
        val result = WebTileLayerProvider.client.newCall(call).await()
        response = result
        responseCode = result.code
        // string() reads the body to the end, so the text must come from the returned value; str
        // stays null when the response has no body.
        str = result.body?.string()
    }

    return Pair(
        response!!,
        str
    )
}
