/*
 * Wraps one object in target and routes binding, map-camera, header-list, bit-unpacking, text-dump
 * and file-writing calls to it by casting target to the type that call needs. The secondary
 * constructors build or accept the target and fix kind at the same time. The camera methods branch
 * on kind 15 for a DrawingView and treat every other kind as a GoogleMap. The remaining methods
 * cast without checking kind, so a caller must build the wrapper with a matching target, or the
 * cast throws. The header methods share one ArrayList<String> that holds names and values as
 * alternating entries: addHeader, setHeader and removeHeader change it, and toHeaders reads it.
 */
package app.codec

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.motion.widget.DispatchRunnable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.viewbinding.ViewBinding
import app.data.model.FeatureLayer
import app.feature.BitWriter
import app.layers2.AddFeatureLayerDialog
import app.layers2.StyleAppliedListener
import app.layers2.LayerEventListener
import app.map3.CenterZoomTask
import app.map3.MapCallback
import app.map4.MapCameraPosition
import app.map4.MapViewModel
import app.map.editor.MapEditController
import app.icons.StyleIconRenderer
import app.maputil.toGeoBounds
import app.geo.GeoUtils
import app.sync.TaskCoroutine
import thread.DaemonThreadFactory
import app.callbacks.Prefs
import okhttp3.Headers
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.drawingview.DrawingView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * target can be reassigned, but kind is set once, so after target changes, kind no longer matches
 * its type.
 */
class TypedWrapper(@JvmField var target: Any?, @JvmField val kind: Int) : ViewBinding,
    StyleAppliedListener, LayerEventListener, MapCallback {
    override fun getRoot(): View {
        // Only kinds 8 and 9 have their own branch. Every other kind, including 10 from the
        // six-view constructor, is cast to LinearLayout, so getRoot throws for non-layout targets.
        return when (this.kind) {
            8 -> {
                this.target as ScrollView
            }
            9 -> {
                this.target as ConstraintLayout
            }
            else -> {
                this.target as LinearLayout
            }
        }
    }

    /**
     * Opening the path creates or truncates the file and throws FileNotFoundException if it cannot
     * be opened. Kind 0 is the target the companion writeInt and writeDouble expect.
     */
    @Throws(FileNotFoundException::class)
    constructor(str: String) : this(FileOutputStream(str), 0) {
    }

    /**
     * The Int becomes both the kind and the selector for a fresh container: 17 gives a
     * StringBuilder for dumpLayerFields, and any unlisted value such as 2 gives the 20-slot header
     * list.
     */
    constructor(i: Int) : this(when (i) {
        17 -> {
            StringBuilder()
        }
        13 -> {
            null
        }
        6 -> {
            LinkedHashSet<Any>()
        }
        else -> {
            ArrayList<String>(20)
        }
    }, i) {
    }

    constructor(list: MutableList<Any?>) : this(list, 3) {
    }

    constructor(gMap: GoogleMap) : this(gMap, 16) {
    }

    constructor(dataSource: ByteArray) : this(dataSource, 7) {
    }

    constructor(dv: DrawingView) : this(dv, 15) {
    }

    /**
     * Only the layout becomes target; kind 9 makes getRoot cast it back to ConstraintLayout.
     */
    constructor(constraintLayout: ConstraintLayout?, textView: TextView?) : this(constraintLayout, 9) {
    }

    /**
     * Zero core threads, an unbounded maximum and a SynchronousQueue hand each task straight to a
     * thread, creating one when none is idle; idle threads end after 60 seconds.
     */
    constructor(daemonThreadFactory: DaemonThreadFactory) : this(
        ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue(), daemonThreadFactory),
        5,
    ) {
    }

    constructor(linearLayout: LinearLayout?, imageButton: ImageButton?, textView: TextView?, textView2: TextView?, button: Spinner?, editText: EditText?) : this(
        linearLayout as Any?,
        10,
    ) {
    }

    constructor(scrollView: ScrollView?, textView: TextView?, textView2: TextView?, textView3: TextView?, textView4: TextView?) : this(scrollView, 8) {
    }

    override fun onLayerAdded(layer: FeatureLayer) {
        // The layer task is launched in the activity's lifecycleScope, so it is tied to that
        // activity. If activityRef yields no activity, nothing is launched.
        val map = this.target as MapEditController
        val activity = map.map.activityRef.get() as MainActivity?
        if (activity != null) {
            val lifecycleScope = activity.lifecycleScope
            if (lifecycleScope != null) {
                lifecycleScope.launch { TaskCoroutine(3, map, layer).run() }
            }
        }
    }

    override fun applyStyle(style: StyleIconRenderer) {
        // The renderer is assigned before the icon is drawn, so createIconFor uses the new style
        // for the currently selected geometry type.
        val dialog = target as AddFeatureLayerDialog
        dialog.layer = style
        (dialog.binding.btnLayerSymbol as ImageButton).setImageBitmap(dialog.layer.createIconFor(dialog.selectedGeometryType))
    }

    fun dumpLayerFields(layer: FeatureLayer, map: HashMap<String, Any>) {
        // Writes the name line, one key,value line per entry, then a blank line; e.g. layer Roads
        // with {Width=5} appends Roads, Width,5 and an empty line. Repeated calls accumulate in
        // the same builder.
        val sb = this.target as StringBuilder
        sb.append(layer.name)
        sb.append('\n')
        for (str in map.keys) {
            val obj2 = map[str]!!
            sb.append("$str,$obj2")
            sb.append('\n')
        }
        sb.append('\n')
    }

    fun addHeader(str: String, str2: String) {
        // Both checks run before the list is touched, so an invalid name or value leaves the list
        // unchanged; only the value is trimmed.
        GeoUtils.checkHeaderName(str)
        GeoUtils.checkHeaderValue(str2, str)
        (this.target as ArrayList<String>).apply { add(str); add(str2.trim()) }
    }

    fun toHeaders(): Headers {
        // Headers.headersOf reads its arguments as name, value, name, value, which is exactly the
        // layout addHeader keeps.
        val array = (this.target as ArrayList<String>).toTypedArray()
        return Headers.headersOf(*array)
    }

    // Reads a 38-bit value at the given bit offset and sign-extends it to a Long.
    fun readSignedBits(i: Int): Long {
        // With prepend 8, unpackBits pads the 38 bits with 64 − 38 = 26 leading zero bits, giving
        // eight bytes that BigInteger reads as a non-negative big-endian number. Any exception,
        // such as an offset past the end of the array, makes the method return 0.
        val l: Long = try {
            val output = unpackBits(i, 38, 8)
            val byteArray = ByteArray(output.size)
            for (i2 in 0 until output.size) {
                byteArray[i2] = (output[i2] as Number).toByte()
            }
            BigInteger(byteArray).toLong()
        } catch (exception: Exception) {
            return 0L
        }
        // Shifting left by 26 moves bit 37 into the sign bit, and the arithmetic right shift
        // copies it back down, so a 38-bit field with its top bit set becomes negative.
        return (l shl 0x40 - 38) shr (0x40 - 38)
    }

    // Copies bitLength bits from bitOffset, left-padded with zero bits up to prepend bytes
    // (or to whole bytes when prepend is 0).
    @Throws(Exception::class)
    fun unpackBits(bitOffset: Int, bitLength: Int, prepend: Int): ArrayList<Any> {
        val DEFAULT_EMPTY_ARRAY: ByteArray
        val length: Int
        var bitsToRemove: Int
        var bitOffset = bitOffset
        DEFAULT_EMPTY_ARRAY = this.target as ByteArray
        // Example: bitOffset 5 and bitLength 38 give length 43, first byte index 0, end byte index
        // 5 and restLength 43 − 40 = 3. The output is then 3 bits from byte 0, 32 bits from bytes
        // 1 to 4 and 3 bits from byte 5, which makes 38 bits.
        length = bitOffset + bitLength
        var offset = Math.floor(bitOffset / 8.0).toInt()
        var offset2end = Math.floor(length / 8.0).toInt()
        // prepend counts output bytes: 8 with 38 bits leaves 26 padding bits. With prepend 0, the
        // output rounds up to whole bytes, e.g. 38 bits become 40, so 2 padding bits.
        if (prepend != 0) {
            val numBytes = prepend * 8
            bitsToRemove = numBytes - bitLength
        } else {
            bitsToRemove = (Math.ceil(bitLength / 8.0) * 8).toInt() - bitLength
        }
        // A prepend too small for bitLength, e.g. 4 bytes for 38 bits, is rejected before any
        // bytes are read.
        if (bitsToRemove < 0) throw Exception("Output size less than length")
        val startBitOffset = offset * 8
        val offset2end_Bit = offset2end * 8
        val restLength = length - offset2end_Bit
        val bitWriter = BitWriter(0)
        bitWriter.points = ArrayList<Any>()
        bitWriter.writeBits(0, bitsToRemove)
        val restBitOffset = bitOffset - startBitOffset
        // The first byte contributes only the bits from the in-byte offset to its end: 8 −
        // restBitOffset bits.
        bitWriter.writeBits(DEFAULT_EMPTY_ARRAY[offset].toInt(), 8 - restBitOffset)
        ++offset
        while (offset < offset2end) {
            bitWriter.writeBits(DEFAULT_EMPTY_ARRAY[offset].toInt(), 8)
            ++offset
        }
        if (restLength != 0) {
            // The last partial byte is shifted right by 8 − restLength, so its top restLength bits
            // are kept.
            bitWriter.writeBits(DEFAULT_EMPTY_ARRAY[offset2end].toInt() shr 8 - restLength, restLength)
        }
        return bitWriter.points
    }

    fun getMapPosition(): MapCameraPosition {
        // The drawing view reports bearing 0. When its extents cannot be turned into LatLngBounds,
        // the centre is converted from Mercator coordinates instead of being read from the bounds.
        when (this.kind) {
            15 -> {
                val drawingView = this.target as DrawingView
                val latLngBounds = drawingView.extents.toLatLngBounds()
                if (latLngBounds == null) {
                    val latLng = GeoUtils.mercatorToLatLng(drawingView.extents.center())
                    val drawingViewZoomLevel = drawingView.getMapZoomLevelF()
                    return MapCameraPosition(latLng, drawingViewZoomLevel.toFloat(), 0.0f)
                }
                var center = latLngBounds.getCenter()
                val drawingViewZoomLevel = drawingView.getMapZoomLevelF()
                return MapCameraPosition(center, drawingViewZoomLevel.toFloat(), 0.0f)
            }
            else -> {
                val googleMap = this.target as GoogleMap
                // Target, zoom and bearing are copied from the map's current camera.
                val cameraState = MapCameraPosition(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().bearing)
                return cameraState
            }
        }
    }

    fun setHeader(str: String, str2: String) {
        // The new value is validated before removeHeader runs, so a rejected value does not drop
        // the existing header.
        GeoUtils.checkHeaderName(str)
        GeoUtils.checkHeaderValue(str2, str)
        removeHeader(str)
        addHeader(str, str2)
    }

    fun moveTo(point: LatLng, z: Float, f: Float) {
        when (this.kind) {
            15 -> {
                val drawingView = this.target as DrawingView
                // The drawing view compares against one level below its current zoom. Example: at
                // zoom 12, f3 = 11; z = 15 posts a CenterZoomTask at 15, and z = 40 is capped to
                // 30. At zoom 20 with z = 15, f3 = 19 is not below z, so only the DispatchRunnable
                // with the point is posted.
                val i = drawingView.getMapZoomLevelF() - 1.0f
                // Non-finite zoom levels fall back to 0
                val f3 = if (!(Math.abs(i) <= Float.MAX_VALUE)) 0.0f else i
                val fMax = Math.max(f3, z)
                val f4 = if (fMax > 30.0f) 30.0f else fMax
                if (f3 < z) {
                    drawingView.post(CenterZoomTask(point, f4, drawingView))
                } else {
                    drawingView.post(DispatchRunnable(22, drawingView, point))
                }
                return
            }
            else -> {
                val googleMap = this.target as GoogleMap
                val zoom = googleMap.getCameraPosition().zoom
                val fMax2: Float = Math.max(zoom, z)
                // The GoogleMap branch never zooms out: zoom is the larger of the current zoom and
                // z, tilt is 0 and f is the bearing. Only this branch uses f, and the move is
                // immediate, not animated.
                val position = CameraPosition(point, fMax2, 0.0f, f)
                val cameraUpdate = CameraUpdateFactory.newCameraPosition(position)
                googleMap.moveCamera(cameraUpdate)
                return
            }
        }
    }

    fun zoomInStep() {
        when (this.kind) {
            15 -> {
                val drawingView = this.target as DrawingView
                val i = drawingView.getMapZoomLevel()
                // The drawing view zooms around its centre pixel, and only while its level is at
                // most 32.
                if (i <= 32) {
                    drawingView.zoomIn((drawingView.getWidth() / 2.0).toDouble(), (drawingView.getHeight() / 2.0).toDouble())
                }
                return
            }
            else -> {
                (this.target as GoogleMap).animateCamera(CameraUpdateFactory.zoomIn())
                return
            }
        }
    }

    override fun onCameraIdle() {
        val viewModelB = this.target as MapViewModel
        // A null drawingMode is not false, so a null value also passes this test.
        if (viewModelB.drawingMode.getValue() != false) {
            val drawingView = viewModelB.getDrawingView()
            if (drawingView != null) {
                val extents = drawingView.extents
                val latLngBounds = extents.toLatLngBounds()
                // If the extents have no LatLngBounds, neither the saved position nor the marker
                // is updated.
                if (latLngBounds == null) return
                Prefs.saveMapPosition(MapCameraPosition(latLngBounds.getCenter(), drawingView.getMapZoomLevelF().toFloat(), 0.0f))
                val markerHolder = viewModelB.pointEditor.vertexMover.end
                markerHolder.setCenter(latLngBounds.getCenter())
                Log.e("DV", "Camera Idle")
            }
        }
    }

    fun zoomToBounds(bounds2: LatLngBounds, frameLayout: FragmentContainerView) {
        when (this.kind) {
            15 -> {
                val drawingView = this.target as DrawingView
                val bounds1 = bounds2.toGeoBounds()
                // The drawing view receives geo bounds through a posted runnable, so the zoom runs
                // later on its message queue.
                drawingView.post(DispatchRunnable(21, drawingView, bounds1))
                return
            }
            else -> {
                try {
                    val measuredWidth = frameLayout.getMeasuredWidth()
                    val measuredHeight = frameLayout.getMeasuredHeight()
                    // newLatLngBounds needs the container's size in pixels, so nothing moves
                    // before the container has been measured; any exception from the move is
                    // printed and not rethrown.
                    if (measuredWidth < 1 || measuredHeight < 1) {
                        return
                    }
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds2, measuredWidth, measuredHeight, 0)
                    (this.target as GoogleMap).moveCamera(cameraUpdate)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                return
            }
        }
    }

    fun zoomOutStep() {
        when (this.kind) {
            15 -> {
                val drawingView = this.target as DrawingView
                val i = drawingView.getMapZoomLevel()
                // Zooming out stops once the level falls below 1.
                if (i >= 1) {
                    drawingView.zoomOut((drawingView.getWidth() / 2.0).toDouble(), (drawingView.getHeight() / 2.0).toDouble())
                }
                return
            }
            else -> {
                (this.target as GoogleMap).animateCamera(CameraUpdateFactory.zoomOut())
                return
            }
        }
    }

    override fun onZoomChanged() {
        val viewModelB = this.target as MapViewModel
        // Without an active camera helper, nothing is saved or updated.
        val camera = viewModelB.getActiveCameraHelper()
        if (camera == null) return
        val mapPosition = camera.getMapPosition()
        Prefs.saveMapPosition(mapPosition)
        val mode = viewModelB.drawingMode.getValue() == true
        val prefs = Prefs.prefs
        val edit = prefs.edit()
        // Only drawingMode equal to true stores true; null is saved as false, and apply writes
        // asynchronously.
        edit.putBoolean("DrawingModeOn", mode)
        edit.apply()
        val markerHolder = viewModelB.pointEditor.vertexMover.end
        markerHolder.setCenter(mapPosition.target)
        Log.e("ZOOM_DV", mapPosition.zoom.toString())
        val activityRef = viewModelB.activityRef
        val activity = activityRef.get() as MainActivity?
        if (activity == null) return
        val binding = activity.contentBinding
        if (binding == null) return
        val scaleView = binding.mapScaleView
        val drawingView = viewModelB.getDrawingView()
        // The scale view is refreshed only when the activity and its binding exist, and this line
        // requires getDrawingView to be non-null, or the !! throws.
        scaleView.update(drawingView!!.getMetersPerPixel(), false)
    }

    fun removeHeader(str: String) {
        var i = 0
        // The scan looks at even indices only, i.e. names, comparing case-insensitively and
        // removing each matching name with its value. Example: [A,1,a,2] with a becomes [a,2] and
        // then [].
        while (i < (this.target as ArrayList<String>).size) {
            if (str.equals((this.target as ArrayList<String>)[i], true)) {
                (this.target as ArrayList<String>).removeAt(i)
                (this.target as ArrayList<String>).removeAt(i)
                // The two steps cancel out, so after a removal the same index is checked again,
                // now holding the pair that shifted into it.
                i -= 2
            }
            i += 2
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun TypedWrapper.writeInt(i: Int) {
            val byteOrder = ByteOrder.LITTLE_ENDIAN
            val bArr = ByteArray(4)
            ByteBuffer.wrap(bArr).order(byteOrder).putInt(i)
            (target as FileOutputStream).write(bArr)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun TypedWrapper.writeDouble(d: Double) {
            val byteOrder = ByteOrder.LITTLE_ENDIAN
            val bArr = ByteArray(8)
            ByteBuffer.wrap(bArr).order(byteOrder).putDouble(d)
            (target as FileOutputStream).write(bArr)
        }
    }
}
