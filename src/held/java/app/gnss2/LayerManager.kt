package app.gnss2

import app.callbacks.requireValue
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.viewbinding.ViewBinding
import com.google.android.gms.maps.model.Marker
import app.callbacks.LoadingDialogs
import common.AsyncCall
import common.KmlLayerManager
import common.RealCall
import app.context.ProjectHelper
import app.db.LayerType
import db.ProjectLayers
import draw.DrawManager
import entities.LayerEntry
import entities.LayerInfo
import feature.MarkerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loading.VectorImportTask
import map.MapHost
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import overlays.EntryLayerFilter
import overlays.InfoLayerFilter
import overlays.LayerLoadTask
import overlays.LayerRefreshTask
import overlays.MapLayer
import overlays.VectorLayerManager
import overlays.VectorLoadTask
import raster.TileLayerManager
import socket.SocketSink
import socket.SocketSource
import store.ValueList
import stream.StreamSink
import stream.StreamSocket
import stream.StreamSource
import thread.DaemonThreadFactory
import thread.Util
import tracking.TrackRecorder
import vector.InfoLayer
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * One class for several roles; [kind] tells which one an instance plays and
 * what the four slots hold.
 */
class LayerManager : ViewBinding, StreamSocket {
    @JvmField val kind: Int
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null

    constructor(group: ViewGroup, view: View, view1: View, view2: View, kind: Int) {
        this.kind = kind
        first = group
        second = view
        third = view1
        fourth = view2
    }

    constructor(flag: Boolean) {
        kind = 2
    }

    constructor(map: MapHost) {
        kind = 3
        first = map
        second = VectorLayerManager(map)
        third = TileLayerManager(map)
        fourth = KmlLayerManager(map)
    }

    /**
     * Kind 1 holds the ready, running and synchronous call deques. Kind 2 holds the method,
     * headers and an empty map. Any other kind holds a list, a scanning flag and a Bluetooth
     * central that reports on the main looper.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> {
                second = ArrayDeque<AsyncCall>()
                third = ArrayDeque<AsyncCall>()
                fourth = ArrayDeque<RealCall>()
            }
            2 -> {
                fourth = emptyMap<Any, Any>()
                second = "GET"
                third = ValueList(4)
            }
            else -> {
                first = ArrayList<Any>()
                second = androidx.lifecycle.n_2(10)
                third = MutableLiveData(false)
                val callback = CentralCallback(this, 0)
                val context = ProjectHelper.getAppContext()
                val handler = Handler(Looper.getMainLooper())
                fourth = BluetoothCentralManager(context, callback, handler)
            }
        }
    }

    @Throws(IOException::class)
    constructor(socket: Socket) {
        kind = 10
        first = socket
        second = AtomicInteger()
        third = SocketSource(this)
        fourth = SocketSink(this)
    }

    constructor(dm: DrawManager) {
        kind = 11
        first = dm
        second = MarkerHolder(true)
        third = MarkerHolder(false)
    }

    suspend fun loadLayers(project: ProjectLayers) {
        val entries = ProjectHelper.layerList(project)
        for (entry in entries) {
            loadLayer(entry)
        }
    }

    /**
     * Runs under the lock only the queue bookkeeping; calls are handed to the executor or failed
     * after the lock is released. The shutdown flag is read once before the lock so both phases
     * agree on it.
     */
    fun promoteAndExecute(enqueuedCall: AsyncCall? = null, finishedAsyncCall: AsyncCall? = null) {
        val isShutdown = executorService().isShutdown
        val effects: ValueList = synchronized(this) {
            val readyAsyncCalls = second as ArrayDeque<AsyncCall>
            val runningAsyncCalls = third as ArrayDeque<AsyncCall>
            // A finished call gives back its per-host slot and must still be in the running deque,
            // otherwise check throws.
            if (finishedAsyncCall != null) {
                finishedAsyncCall.callsPerHost.decrementAndGet()
                check(runningAsyncCalls.remove(finishedAsyncCall)) { "Call wasn't in-flight!" }
            }
            // A newly queued call takes over the counter object of any call already queued or
            // running for the same host, so all calls to one host count against a single shared
            // total.
            if (enqueuedCall != null) {
                readyAsyncCalls.add(enqueuedCall)
                val existingCall = findExistingCallWithHost(enqueuedCall.call.originalRequest.url.host)
                if (existingCall != null) {
                    enqueuedCall.callsPerHost = existingCall.callsPerHost
                }
            }
            if (finishedAsyncCall != null && (isShutdown || runningAsyncCalls.isEmpty())) {
                (fourth as ArrayDeque<*>).isEmpty()
            }
            // Walks the ready deque in order. Stops once 64 calls are running. A call whose host
            // already has 5 running is left queued and may be promoted on a later pass, so calls
            // can start out of order.
            if (!isShutdown) {
                val executableCalls = ArrayList<AsyncCall>()
                val iterator = readyAsyncCalls.iterator()
                while (iterator.hasNext()) {
                    val asyncCall = iterator.next()
                    // At most 64 running calls, and 5 per host.
                    if (runningAsyncCalls.size >= 64) break
                    if (asyncCall.callsPerHost.get() < 5) {
                        iterator.remove()
                        asyncCall.callsPerHost.incrementAndGet()
                        executableCalls.add(asyncCall)
                        runningAsyncCalls.add(asyncCall)
                    }
                }
                ValueList(executableCalls)
            } else {
                val list = readyAsyncCalls.toList()
                readyAsyncCalls.clear()
                ValueList(list)
            }
        }
        val calls = effects.items as List<AsyncCall>
        for (i in 0 until calls.size) {
            val asyncCall = calls[i]
            if (isShutdown) {
                val e = InterruptedIOException("executor rejected")
                e.initCause(null)
                val call = asyncCall.call
                call.noMoreExchanges(e)
                asyncCall.responseCallback.onFailure(call, e)
            } else {
                val executorService = executorService()
                val call = asyncCall.call
                var success = false
                try {
                    // The call is already counted as running and holds a host slot. If execute
                    // throws, finished() releases both and promotes the next waiting calls.
                    executorService.execute(asyncCall)
                    success = true
                } catch (e: RejectedExecutionException) {
                    val ioe = InterruptedIOException("executor rejected")
                    ioe.initCause(e)
                    val failedCall = asyncCall.call
                    failedCall.noMoreExchanges(ioe)
                    asyncCall.responseCallback.onFailure(failedCall, ioe)
                } finally {
                    if (!success) {
                        call.client.dispatcher.finished(asyncCall)
                    }
                }
            }
        }
    }

    /**
     * Any layer already loaded for the entry is removed first, so loading twice replaces it
     * instead of duplicating it. Vector types other than ordinals 2 to 4 load nothing.
     */
    suspend fun loadLayer(entry: LayerEntry) {
        val type = entry.type
        if (type.isFeatureSource()) {
            removeLayer(entry)
            val vectors = second as VectorLayerManager
            vectors.layers.removeAll(EntryLayerFilter(entry, 0))
            when (type.ordinal) {
                2 -> withContext(Dispatchers.IO, VectorImportTask(entry, vectors, null))
                3 -> withContext(Dispatchers.IO, VectorLoadTask(entry, vectors, null, 1))
                4 -> withContext(Dispatchers.IO, VectorLoadTask(entry, vectors, null, 0))
            }
            return
        }
        if (type == LayerType.KML) {
            withContext(Dispatchers.Main, LayerLoadTask(this, entry, null, 0))
            return
        }
        withContext(Dispatchers.Main, LayerLoadTask(this, entry, null, 1))
    }

    fun addInfoLayer(l: LayerInfo) {
        val vectors = second as VectorLayerManager
        vectors.layers.removeAll(InfoLayerFilter(l, 0))
        vectors.refresh()
        val layer = InfoLayer(l)
        layer.update()
        // Removing the old layer and adding the new one are not one atomic step. Only the add is
        // done under the list lock.
        synchronized(vectors.layers) {
            vectors.layers.add(layer)
        }
    }

    override val sink: StreamSink
        get() = fourth as SocketSink

    override val source: StreamSource
        get() = third as SocketSource

    fun clearMarkers() {
        // Both markers are hidden before removal. The fourth slot is cleared with them.
        val holder = second as MarkerHolder
        holder.visible = false
        (holder.marker as Marker?)?.setVisible(false)
        (holder.marker as Marker?)?.remove()
        val otherHolder = third as MarkerHolder
        otherHolder.visible = false
        (otherHolder.marker as Marker?)?.setVisible(false)
        (otherHolder.marker as Marker?)?.remove()
        fourth = null
    }

    @Synchronized
    fun executorService(): ExecutorService {
        // Created on first use and kept in the first slot. @Synchronized makes sure only one pool
        // is built. With no core threads and a SynchronousQueue, each task goes straight to an
        // idle thread or a new one. Idle threads end after 60 seconds.
        if (first == null) {
            val name = Util.clientName + " Dispatcher"
            first = ThreadPoolExecutor(
                0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
                SynchronousQueue<Runnable>(), DaemonThreadFactory(name, false)
            )
        }
        return first as ThreadPoolExecutor
    }

    fun findExistingCallWithHost(host: String): AsyncCall? {
        // Running calls are searched before ready ones. Either kind supplies the host counter to
        // share.
        for (existingCall in third as ArrayDeque<AsyncCall>) {
            if (existingCall.call.originalRequest.url.host == host) return existingCall
        }
        for (existingCall in second as ArrayDeque<AsyncCall>) {
            if (existingCall.call.originalRequest.url.host == host) return existingCall
        }
        return null
    }

    /**
     * Kind 6 roots in a LinearLayout. Every other kind casts the first slot to ConstraintLayout.
     */
    override fun getRoot(): View = when (kind) {
        6 -> first as LinearLayout
        else -> first as ConstraintLayout
    }

    fun finished(call: AsyncCall) {
        promoteAndExecute(finishedAsyncCall = call)
    }

    fun findLayer(layerId: String): MapLayer? {
        val vectorLayer = (second as VectorLayerManager).findLayer(layerId)
        if (vectorLayer != null) return vectorLayer
        val tileLayer = (third as TileLayerManager).findLayer(layerId)
        if (tileLayer != null) return tileLayer
        val kml = fourth as KmlLayerManager
        return kml.layers.firstOrNull { it.id == layerId }
    }

    fun header(name: String, value: String) {
        (third as ValueList).add(name, value)
    }

    fun method(method: String) {
        // Methods that need a request body are refused here, because this builder has no body
        // slot. GET is the default set by the constructor.
        require(method.isNotEmpty()) { "method.isEmpty() == true" }
        require(
            !(method == "POST" || method == "PUT" || method == "PATCH" ||
                method == "PROPPATCH" || method == "QUERY" || method == "REPORT")
        ) { "method $method must have a request body." }
        second = method
    }

    fun refreshLayers() {
        val tiles = third as TileLayerManager
        val layers = tiles.layers
        // Without an open project all tile layers are dropped. With one, they stay but lose their
        // cached tiles.
        if (LoadingDialogs.messageLiveData.value == null) {
            for (layer in layers) {
                layer.removeFromMap()
            }
            layers.clear()
        } else {
            tiles.refresh()
            for (layer in layers) {
                layer.overlay?.clearTileCache()
                layer.cache.value.memoryCache.evictAll()
            }
        }
        (second as VectorLayerManager).refresh()
    }

    fun refreshInfoLayer(layerId: String) {
        val vectors = second as VectorLayerManager
        synchronized(vectors.layers) {
            for (layer in vectors.layers) {
                if (layer is InfoLayer && layer.info.id == layerId) {
                    layer.update()
                    break
                }
            }
        }
        vectors.refresh()
    }

    fun removeLayer(entry: LayerEntry?) {
        // A null entry does nothing.
        if (entry == null) return
        val id = entry.id
        val type = entry.type
        if (type.isFeatureSource()) {
            val vectors = second as VectorLayerManager
            vectors.layers.removeAll(EntryLayerFilter(entry, 1))
            vectors.refresh()
            return
        }
        if (type == LayerType.KML) {
            val kml = fourth as KmlLayerManager
            val layers = kml.layers
            // Errors while removing a KML layer are printed, not thrown. The map is redrawn either
            // way.
            try {
                val kmlEntry = layers.firstOrNull { it.id == id } ?: return
                try {
                    kmlEntry.layer.removeLayerFromMap()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                layers.remove(kmlEntry)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            kml.map.redraw()
            return
        }
        val tiles = third as TileLayerManager
        val layers = tiles.layers
        // An unknown id is ignored. A found tile layer is taken off the map and closed before it
        // leaves the list.
        val layer = layers.firstOrNull { it.id == id } ?: return
        layer.removeFromMap()
        layer.close()
        layers.remove(layer)
    }

    fun syncLayers() {
        (second as VectorLayerManager).reset()
        (third as TileLayerManager).refresh()
        val kml = fourth as KmlLayerManager
        val map = kml.map
        val liveProject = LoadingDialogs.messageLiveData
        val project = liveProject.value
            ?: liveProject.requireValue() as ProjectLayers
        val kmlEntries = ProjectHelper.layerList(project).filter { it.type == LayerType.KML }
        // Only KML entries that are already loaded are shown or hidden here. Entries with no
        // loaded layer are skipped.
        for (entry in kmlEntries) {
            val kmlEntry = kml.layers.firstOrNull { it.id == entry.id }
            if (kmlEntry != null) {
                val layer = kmlEntry.layer
                if (entry.visible) {
                    if (!layer.isLayerOnMap) {
                        layer.addLayerToMap()
                    }
                } else {
                    try {
                        layer.removeLayerFromMap()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                map.redraw()
            }
        }
        map.redraw()
    }

    fun startScan() {
        val scanning = third as MutableLiveData<Boolean>
        val central = fourth as BluetoothCentralManager
        // An ongoing scan is not restarted. Only the scanning flag is posted again.
        if (central.isScanning) {
            scanning.postValue(true)
            return
        }
        central.scanForPeripheralsWithServices(arrayOf(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")))
        // Stops the scan again after ten seconds.
        Handler(Looper.getMainLooper())
            .postDelayed(androidx.constraintlayout.helper.widget.a_2(this, 4), 10000L)
        scanning.postValue(true)
    }

    fun reloadLayer(layerId: String) {
        val vectors = second as VectorLayerManager
        LoadingDialogs.postState(5)
        // Launched and not awaited, so the method returns before the layer is refreshed.
        CoroutineScope(Dispatchers.IO).launch(block = LayerRefreshTask(vectors, layerId, null, 0))
    }

    fun redrawTrack() {
        val vectors = second as VectorLayerManager
        val renderer = vectors.trackRenderer
        val liveProject = LoadingDialogs.messageLiveData
        renderer.draw(
            liveProject.value ?: liveProject.requireValue() as ProjectLayers,
            null
        )
        // The track line stays on the map only while recording.
        if (!TrackRecorder.recording) {
            renderer.polyline?.remove()
            renderer.polyline = null
        }
        vectors.refresh()
    }

    override fun toString(): String = when (kind) {
        10 -> (first as Socket).toString()
        else -> super.toString()
    }
}
