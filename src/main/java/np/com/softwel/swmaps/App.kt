/*
 * onCreate stores the Application instance in appContext, so code without a Context can reach one
 * once the application has been created. Reading it earlier throws, because it is lateinit.
 */
package np.com.softwel.swmaps

import android.app.Application
import android.content.Context

/**
 * The Application class named in the manifest. It holds the application context for code that
 * has none of its own, and the evaluation deadline.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    companion object {
        /** The application context, set when the application is created. */
        @JvmStatic
        lateinit var appContext: Context
            /**
             * Only App can assign it.
             */
            private set

        /** End of the evaluation period in epoch milliseconds: 2026-08-01T00:00:00Z. */
        const val expiresAt: Long = 1785542400000L

        /** The same deadline; a receiver fix timestamped at or after it is not passed on. */
        const val timestampLimit: Long = expiresAt
    }
}
