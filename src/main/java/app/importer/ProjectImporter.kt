/*
 * Runs TaskCoroutine with the given URI on the IO dispatcher and suspends until its Boolean result
 * is ready.
 */
package app.importer

import android.net.Uri
import app.sync.TaskCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectImporter {
    suspend fun importProject(uri: Uri?): Boolean {
        return withContext(Dispatchers.IO) {
            TaskCoroutine(4, null, uri).run() as Boolean
        }
    }
}
