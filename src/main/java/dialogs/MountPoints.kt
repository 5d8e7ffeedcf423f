/*
 * Suspends while fetchSourceTable runs on the IO dispatcher, then resumes on the caller's context
 * before handing the result to the dialog's callbackHandler.
 */
package dialogs

import app.ntrip.NtripVersion
import app.ntrip.SourceLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the caster's source table off the main thread, then offers its mountpoints in the dialog.
 * An unreachable caster or a refused request gives an empty list.
 */
suspend fun getMountPoints(
    version: NtripVersion,
    address: String,
    port: Int,
    user: String,
    pass: String,
    dialog: NtripConnectionDialog
) {
    val sources = withContext(Dispatchers.IO) {
        SourceLoader().fetchSourceTable(version, address, port, user, pass)
    }
    // Runs on the caller's dispatcher, not on an IO thread.
    dialog.callbackHandler.invoke(sources)
}
