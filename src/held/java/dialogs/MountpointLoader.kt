/*
 * Fetches the source table for the mountpoint held in a shared reference, with the network call on
 * the IO dispatcher, then passes the result to the dialog's callback so the user can pick an
 * entry.
 */
package dialogs

import app.ntrip.NtripRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MountpointLoader(
    private val repository: NtripRepository,
    private val mountpointRef: Ref.ObjectRef<*>,
    private val clientId: Int,
    private val host: String,
    private val user: String,
    private val dialog: NtripConnectionDialog
) {
    suspend fun load() {
        // The reference must hold a String when load runs, or this cast throws.
        val mountpoint = mountpointRef.element as String
        val sources = withContext(Dispatchers.IO) {
            repository.getSourceTable(mountpoint, clientId, host, user)
        }
        dialog.callbackHandler.invoke(sources)
    }
}
