/*
 * Fetches a WMS GetCapabilities document over HTTP and flattens its nested Layer elements into a
 * list of WmsLayerInfo. fetchCapabilities builds the request URL and runs the blocking OkHttp call
 * on the IO dispatcher. It then hands a non-blank 2xx body to parseCapabilities, which reads a
 * default image format from the first GetMap element and starts the recursive collectLayers walk
 * from the root. Every failure path ends in a null result, and most of them also show a Toast
 * built from App.appContext.
 */
package app.project.db

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.StringReader
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.internal.Ref
import org.w3c.dom.Element
import org.xml.sax.InputSource

object WmsCapabilities {

    /**
     * One client is shared by every fetch, with 60-second connect, read and write timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Depth-first walk that returns layers in document order, with a parent before its children; a
     * Layer inherits format and CRS list from its ancestors unless it declares its own, while any
     * other element only passes the inherited values down.
     */
    private fun collectLayers(
        element: Element,
        wmsVersion: String,
        format: String,
        projections: ArrayList<String>
    ): ArrayList<WmsLayerInfo> {
        val layers = ArrayList<WmsLayerInfo>()
        if (element.nodeName == "Layer") {
            val name = element.getElementsByTagName("Name")
            val title = element.getElementsByTagName("Title")
            // Like the name and title lists, these lists also hold entries from nested layers, so
            // a parent's CRS and Format lists cover its whole subtree.
            val crsNodes = element.getElementsByTagName("CRS")
            val formatNodes = element.getElementsByTagName("Format")
            var newFormat = ""
            // A png entry wins at once through the break, jpeg counts only when no png is found,
            // and other MIME types are ignored; for example, [image/jpeg, image/png] gives "jpeg"
            // and then "png".
            for (index in 0 until formatNodes.length) {
                when (formatNodes.item(index).textContent) {
                    "image/png" -> {
                        newFormat = "png"
                        break
                    }

                    "image/jpeg" -> newFormat = "jpeg"
                }
            }
            // Neither png nor jpeg was found here, so the inherited format is used, which at the
            // root comes from GetMap.
            if (newFormat == "")
                newFormat = format
            var newCRS = ArrayList<String>()
            for (index in 0 until crsNodes.length) {
                newCRS.add(crsNodes.item(index).textContent)
            }
            // With no CRS of its own, the layer uses the parent's list object itself, not a copy.
            if (newCRS.size == 0)
                newCRS = projections
            // getElementsByTagName also finds the nested layers' names and titles
            if (name.length > 0 && name.item(0).parentNode == element) {
                val layerName = name.item(0).textContent
                val layerTitle =
                    if (title.length > 0 && title.item(0).parentNode == element) title.item(0).textContent else layerName
                // Layers whose name or title is blank are dropped, but their children are still
                // walked below.
                if (layerName.isNotBlank() && layerTitle.isNotBlank()) {
                    layers.add(
                        WmsLayerInfo(
                            layerName = layerName,
                            WmsVersion = wmsVersion,
                            LayerTitle = layerTitle,
                            Projections = newCRS,
                            Format = newFormat
                        )
                    )
                }
            }
            // Children receive this layer's resolved format and CRS list as their inherited
            // defaults.
            for (index in 0 until element.childNodes.length) {
                val childLayers = element.childNodes.item(index)
                if (childLayers is Element) {
                    layers.addAll(collectLayers(childLayers, wmsVersion, newFormat, newCRS))
                }
            }
        } else {
            // Non-Layer elements such as the Capability section pass the inherited values through
            // unchanged.
            for (index in 0 until element.childNodes.length) {
                val childLayers = element.childNodes.item(index)
                if (childLayers is Element) {
                    layers.addAll(collectLayers(childLayers, wmsVersion, format, projections))
                }
            }
        }
        return layers
    }

    /**
     * Any exception gives a Toast and a null result. This includes malformed XML, and a document
     * with no GetMap, where item(0) is null and the cast to Element throws.
     */
    private fun parseCapabilities(response: String): ArrayList<WmsLayerInfo>? {
        try {
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            val document = builder.parse(InputSource(StringReader(response)))
            document.documentElement.normalize()
            println("Root Node:" + document.documentElement.nodeName)
            val getMap = document.getElementsByTagName("GetMap").item(0) as Element
            val formats = getMap.getElementsByTagName("Format")
            var format = ""
            for (index in 0 until formats.length) {
                when (formats.item(index).textContent) {
                    "image/png" -> {
                        format = "png"
                        break
                    }

                    "image/jpeg" -> format = "jpeg"
                }
            }
            // getAttribute returns an empty string when the root has no version attribute.
            val wmsVersion = document.documentElement.getAttribute("version")
            val layers = ArrayList<WmsLayerInfo>()
            for (index in 0 until document.childNodes.length) {
                val childLayers = document.childNodes.item(index)
                if (childLayers is Element) {
                    // The walk starts with an empty projection list, so a layer with no CRS
                    // anywhere up its chain ends with an empty list, and findSrid then picks 4326.
                    layers.addAll(collectLayers(childLayers, wmsVersion, format, ArrayList()))
                }
            }
            return layers
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                App.appContext,
                App.appContext.getString(R.string.failed_to_parse_response),
                Toast.LENGTH_SHORT
            ).show()
        }
        return null
    }

    private fun showError(responseCode: Int, response: String?) {
        if (response != null) {
            Toast.makeText(
                App.appContext,
                "Error Code $responseCode. $response", Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                App.appContext,
                "Error Code $responseCode.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Returns null on any failure, and an empty list when the document parses but holds no named
     * layer.
     */
    suspend fun fetchCapabilities(url: String): ArrayList<WmsLayerInfo>? {
        try {
            val separator = if (!url.contains('?')) "?" else if (url.endsWith('?') || url.endsWith('&')) "" else "&"
            val api = URL("$url${separator}service=WMS&REQUEST=GetCapabilities")
            val request = Request.Builder().url(api).build()

            // These holders carry values assigned inside the IO block out to the code after it.
            val requestResponse = Ref.ObjectRef<Response>()
            val response = Ref.ObjectRef<String?>()
            val responseCode = Ref.IntRef()
            withContext(Dispatchers.IO) {
                // execute blocks until the response arrives, which is why it runs inside
                // withContext(Dispatchers.IO), and string() reads the whole body into memory.
                val responseResult = client.newCall(request).execute()
                requestResponse.element = responseResult
                response.element = responseResult.body?.string()
                responseCode.element = responseResult.code
            }

            // isSuccessful means a status code from 200 to 299.
            if (requestResponse.element.isSuccessful) {
                return if (response.element.isNullOrBlank()) {
                    Toast.makeText(
                        App.appContext,
                        App.appContext.getString(R.string.no_response_from_server),
                        Toast.LENGTH_SHORT
                    ).show()
                    null
                } else {
                    parseCapabilities(response.element!!)
                }
            } else {
                // For a non-2xx status, the Toast shows the code plus the body text when one was
                // read.
                showError(responseCode.element, response.element)
                return null
            }
        } catch (e: Exception) {
            // Network and URL errors land here without any Toast.
            e.printStackTrace()
        }
        return null
    }
}
