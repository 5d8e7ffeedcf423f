/*
 * Runs one of four suspending actions chosen by caseKind, casting input1, input2 and scratch to
 * the types that case needs; a wrong type throws ClassCastException. Case 0 loads features on the
 * IO dispatcher, then processes and refreshes the layer manager's layers. Case 1 loads an external
 * layer through the sidebar's layer manager and then runs a callback. Case 2 imports a project
 * file and resumes on the main dispatcher, and any other value emits a channel flow's output into
 * a collector.
 */
package app.feature

import android.net.Uri
import app.codec.TypedWrapper
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.importer.ImportProjectContinuation
import app.importer.ProjectImporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.withContext
import app.map4.LayerManager
import app.welvilix.LayersSidebarFragment
import app.data.model.ExternalLayer

class MapSyncAction(
    private val caseKind: Int,
    private val input1: Any?,
    private val input2: Any?,
    private val scratch: Any? = null
) {
    @OptIn(InternalCoroutinesApi::class)
    suspend fun run() {
        when (caseKind) {
            0 -> {
                val continuation = input1 as ProjectDatabase
                val provider = input2 as LayerManager

                val layerIds = GeoUtils.groupPointsByLayer(continuation)
                val project = provider.layers

                // withContext suspends until FeatureLoadLambda returns on IO, so processLayers and
                // refresh only see the finished load.
                withContext(Dispatchers.IO, FeatureLoadLambda(continuation, layerIds, project, 0))
                provider.processLayers(continuation)
                provider.layers.refresh()
            }
            1 -> {
                val obj = input2       // callback
                val layer = input1    // layer
                val provider6 = scratch as LayersSidebarFragment
                val layerManager = provider6.viewModel.layerManager
                layerManager.loadLayer(layer as ExternalLayer)
                (obj as () -> Unit).invoke()
                return
            }
            2 -> {
                val continuation = input2 as TypedWrapper
                val file = input1 as File
                val uri = Uri.fromFile(file)
                val provider3 = ProjectImporter()
                val imported = provider3.importProject(uri)
                // The import itself runs on the caller's dispatcher; only the continuation
                // switches to Main.
                withContext(Dispatchers.Main) { ImportProjectContinuation(continuation, imported)() }
            }
            else -> {
                // Emits everything the channel flow produces in the given scope
                val scope = scratch as CoroutineScope
                val collector = input1 as FlowCollector<Any?>
                val flow = input2 as ChannelFlow<Any?>
                collector.emitAll(flow.produceImpl(scope))
            }
        }
    }
}
