/*
 * Suspends the calling coroutine until an OkHttp call completes. It enqueues the call and resumes
 * with the Response or fails with an IOException, and cancelling the coroutine cancels the call.
 */
@file:JvmName("CallAwaitKt")

package np.com.softwel.swmaps.libs.okhttp.extensions

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.DEBUG_PROPERTY_NAME
import kotlinx.coroutines.DEBUG_PROPERTY_VALUE_ON
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** await records the caller's stack by default only while coroutine debugging is on. */
internal val isRecordStack = System.getProperty(DEBUG_PROPERTY_NAME) == DEBUG_PROPERTY_VALUE_ON

suspend fun Call.await(recordStack: Boolean = isRecordStack): Response {
    // Created here to capture the awaiting caller's stack, minus the await frame at index 0.
    val callStack = if (recordStack) IOException().apply {
        stackTrace = stackTrace.copyOfRange(1, stackTrace.size)
    } else null
    return suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isCancelled) return
                // When the stack was recorded, the caller-side exception is thrown with the
                // network error as its cause.
                val exceptionToThrow = callStack ?: e
                callStack?.initCause(e)
                cont.resumeWithException(exceptionToThrow)
            }

            override fun onResponse(call: Call, response: Response) {
                cont.resume(response)
            }

        })
        // Exceptions thrown by cancel are swallowed, so cancellation itself cannot fail.
        cont.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                //Ignore cancel exception
            }
        }
    }
}
