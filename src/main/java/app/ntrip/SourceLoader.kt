/*
 * Handles two separate jobs. The first fetches an NTRIP caster's source table over a plain socket:
 * it builds an HTTP request for the chosen protocol version, reads the reply until the caster
 * closes the connection, removes chunked encoding if the reply uses it, and returns the mount
 * point names. The second loads a shapefile layer into a LayerTileProvider: it reads the
 * projection text, parses or cache-loads the geometry, reads the DBF attribute table into a
 * FeatureBinding, and adds the resulting overlay. Any failure in loading a layer still adds an
 * overlay, one that carries the error messages in place of features.
 */
package app.ntrip

import android.util.Base64
import android.util.Log
import app.callbacks.FileUtils
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.db.GeometryType
import app.feature.LayerTileProvider
import app.map4.ExtAttributeField
import app.map4.ColumnType
import app.net.call.FeatureBinding
import app.overlay.GeomOverlay
import app.overlay.LayerTableStyles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Type
import shapefile.ShapefileFiles
import shapefile.ShpReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.Socket

class SourceLoader {

    /**
     * Returns the second semicolon-separated field of each STR; line in the reply, which is the
     * mount point name. An empty list stands for every failure: no connection, a timeout, a reply
     * that is not 200, or a reply with no STR lines.
     */
    suspend fun fetchSourceTable(
        version: NtripVersion,
        host: String,
        port: Int,
        user: String,
        pass: String
    ): ArrayList<String> {
        var httpResp = ""
        var retList = ArrayList<String>()

        val defReq =
            arrayListOf("GET / HTTP/1.0", "User-Agent: NTRIP SwMaps/3.0.14.1", "Accept: */*")
        // This value only sets the HTTP version in the request line, so V1 sends HTTP/1.0 and V2
        // sends HTTP/1.1.
        val versionString = when (version) {
            NtripVersion.V1 -> "1.0"
            NtripVersion.V2 -> "1.1"
        }

        val httpRequest =
            arrayListOf("GET / HTTP/${versionString}", "User-Agent: NTRIP SwMaps/3.0.14.1", "Accept: */*")
        // An NTRIP 2.0 caster answers with its version-2 table only when asked for it, and the
        // connection must close after the table for the read below to end.
        if (version == NtripVersion.V2) {
            httpRequest.addAll(listOf("Host: $host:$port", "Ntrip-Version: Ntrip/2.0", "Connection: close"))
        }
        // The header is added only when a user name is given, and the password may be empty; for
        // user "a" and password "b" the string "a:b" is Base64-encoded without line breaks.
        if (user.isNotBlank()) httpRequest.add(
            "Authorization: Basic " + Base64.encodeToString(
                "$user:$pass".toByteArray(), Base64.NO_WRAP
            )
        )
        // The request lines are separated by CRLF and closed by an empty line, which marks the end
        // of the request headers.
        val request = httpRequest.joinToString("\r\n") + "\r\n\r\n"

        try {
            val addr = InetAddress.getByName(host)
            val socket = Socket(addr, port)
            // Each read waits at most 10 seconds. A timeout throws, and the catch below turns that
            // into an empty list, so a caster that never closes the connection loses all the data
            // already read.
            socket.soTimeout = 10_000

            val input = socket.getInputStream()
            val output = DataOutputStream(socket.getOutputStream())

            output.write(request.toByteArray(Charsets.US_ASCII))

            val clientBuffer = ByteArray(128)
            var bytesRead = 0
            // Reads in blocks of up to 128 bytes until read returns -1 at end of stream; each
            // block is appended as US-ASCII text.
            while (socket.isConnected && input.read(clientBuffer).apply { bytesRead = this } > 0) {
                val buf = clientBuffer.copyOf(bytesRead)
                httpResp += String(buf, Charsets.US_ASCII)
                Log.e("NTRIP", String(buf, Charsets.US_ASCII))
            }
            input.close()
            Log.e("NTRIP", httpResp)

            // Parsing response from server
            // A version 1 caster opens its reply with "SOURCETABLE 200 OK" in place of an HTTP
            // status line, a version 2 caster with "HTTP/1.1 200 OK"; either must report 200.
            if (!httpResp.startsWith("SOURCETABLE") && !httpResp.startsWith("HTTP/")) return ArrayList()
            // " 200 OK" may appear anywhere in the reply, not only in the status line.
            if (!httpResp.contains(" 200 OK")) return ArrayList()
            val headerEnd = httpResp.indexOf("\r\n\r\n")
            // The header search is case-insensitive. When the reply is chunked, only the decoded
            // body is kept; otherwise the headers stay in the text, but none of them starts with
            // STR;.
            if (headerEnd >= 0 && httpResp.substring(0, headerEnd).lowercase().contains("transfer-encoding: chunked")) {
                httpResp = dechunk(httpResp.substring(headerEnd + 4))
            }

            // Splitting on LF and trimming also removes the CR from each CRLF line ending.
            val dataList = httpResp.split("\n").map { it.trim() }

            for (i in dataList.indices) {
                if (dataList[i].startsWith("STR;")) {
                    // For example, "STR;RTCM3;Ident;..." yields "RTCM3".
                    retList.add(dataList[i].split(";")[1])
                }
            }
            return retList
        } catch (e: Exception) {
            // The exception is printed and the method falls through to the empty list below.
            e.printStackTrace()
        }
        return ArrayList()
    }

    /** Joins the chunks of an HTTP/1.1 chunked body; the reply was read as one char per byte. */
    private fun dechunk(body: String): String {
        val out = StringBuilder()
        var pos = 0
        // Each chunk is a hexadecimal size line, where anything after ';' is ignored, then that
        // many characters, then CRLF. For example, "1A\r\n" announces 26 characters. The loop
        // stops at a zero size, a size line with no CRLF, or a size that cannot be parsed, so any
        // trailers are dropped.
        while (pos < body.length) {
            val lineEnd = body.indexOf("\r\n", pos)
            if (lineEnd < 0) break
            val size = body.substring(pos, lineEnd).substringBefore(';').trim().toIntOrNull(16) ?: break
            if (size == 0) break
            val start = lineEnd + 2
            // minOf stops a final chunk that is shorter than announced from reading past the end
            // of the body.
            out.append(body, start, minOf(start + size, body.length))
            // The extra 2 skips the CRLF that follows the chunk data.
            pos = start + size + 2
        }
        return out.toString()
    }

    /**
     * Always adds exactly one overlay to the provider. It carries features and attributes on
     * success, and the collected error messages otherwise.
     */
    suspend fun loadLayer(layer: ExternalLayer, provider: LayerTileProvider) {
        val files = ShapefileFiles(layer)
        var hasErrors = files.errors.isNotEmpty()

        var shpOverlay: GeomOverlay

        if (hasErrors) {
            // Missing or bad companion files give a point-typed overlay whose polygons collection
            // holds only the error messages.
            shpOverlay = GeomOverlay(layer, arrayListOf(LayerTableStyles(layer, "", GeometryType.Point, true)))
            shpOverlay.polygons.addAll(files.errors)
        } else {
            // The projection text comes from .prj if it exists, else from .qpj, else it is empty.
            val wktString = if (files.prjFile.exists()) {
                readTextOrEmpty(files.prjFile)
            } else if (files.qpjFile.exists()) {
                readTextOrEmpty(files.qpjFile)
            } else ""

            val shpReader = ShpReader(files.shpFile, wktString)
            val shpErrors = shpReader.errors
            // The reader's error list is emptied before parsing, so shpErrors, being the same
            // list, holds only errors from loadCache or parse.
            shpErrors.clear()
            var isCached = false
            try {
                // With no WKT the shapefile is always parsed. With WKT, "<shp path>.cache" is
                // tried first, and parse runs if loadCache returns false. isCached holds the
                // result of the last call that ran, and stays false if either call throws.
                isCached = if (shpReader.wkt.isNullOrBlank()) {
                    // Parse the shape file directly when there is no WKT
                    shpReader.parse()
                } else {
                    val cacheFile = File(shpReader.file.absolutePath + ".cache")
                    if (cacheFile.exists()) {
                        shpReader.loadCache() || shpReader.parse()
                    } else {
                        shpReader.parse()
                    }
                }
            } catch (e: Exception) {
                // Do nothing. Just try our best to load the file
            }
            // A failure that left no message of its own, such as a swallowed exception, still gets
            // a generic error, so a failed read always produces at least one message.
            if (shpErrors.isEmpty() && !isCached) {
                files.errors.add(ProjectHelper.getAppContext().getString(R.string.error_reading_shp))
            }
            files.errors.addAll(shpErrors)
            hasErrors = files.errors.isNotEmpty()

            if (hasErrors) {
                shpOverlay =
                    GeomOverlay(layer, arrayListOf(LayerTableStyles(layer, "", shpReader.geometryType, true)))
                shpOverlay.polygons.addAll(files.errors)
            } else {
                // The binding holds the columns in primary, a copy of each row in secondary, and
                // each row's position in tertiary (0, 1, 2, ...), so the three stay aligned by
                // index.
                val (columns, rows) = readTable(files.dbfFile)
                val binding = FeatureBinding(9)
                for (column in columns) {
                    (binding.primary as ArrayList<Any?>).add(column)
                }
                var rowIndex = 0
                for (row in rows) {
                    val rowCopy = ArrayList<Any?>()
                    for (value in row) {
                        rowCopy.add(value)
                    }
                    (binding.secondary as ArrayList<Any?>).add(rowCopy)
                    (binding.tertiary as ArrayList<Any?>).add(rowIndex)
                    rowIndex++
                }
                shpOverlay = GeomOverlay(
                    layer, arrayListOf(
                        LayerTableStyles(layer, "", shpReader.geometryType, true).apply {
                            // The parsed features become the style's entries, and the attribute
                            // binding is attached beside them.
                            styleList.addAll(shpReader.features)
                            styleBuffer = binding
                        }
                    )
                )
                shpOverlay.polygons.addAll(files.errors)
            }
        }

        // The rebuild is started before the overlay is added, and the provider is refreshed on the
        // main dispatcher.
        shpOverlay.rebuildAsync()
        provider.layers.add(shpOverlay)
        withContext(Dispatchers.Main) {
            provider.refresh()
        }
    }

    /**
     * Reads the whole file into a buffer sized from the file length. Only a missing file gives an
     * empty string; other I/O errors reach the caller.
     */
    private fun readTextOrEmpty(file: File): String {
        return try {
            val stream = FileInputStream(file)
            val bytes = ByteArray(file.length().toInt())
            stream.read(bytes)
            stream.close()
            String(bytes, Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            ""
        }
    }

    /**
     * Returns the DBF columns and the row values. If the file cannot be opened, a copy in the app
     * cache directory is opened instead. Any other failure returns empty lists for both, and the
     * table is closed in every case.
     */
    private fun readTable(dbf: File): Pair<List<ExtAttributeField>, List<List<Any?>>> {
        var rows: ArrayList<List<Any?>> = arrayListOf()
        var columns: ArrayList<ExtAttributeField> = arrayListOf()
        var table: Table = Table(dbf)
        try {
            try {
                table.open(IfNonExistent.CREATE)
            } catch (e: FileNotFoundException) {
                // Copy the file to the cache directory and try opening the table again
                val tempDbfFile = File(ProjectHelper.getAppContext().cacheDir, dbf.name)
                // A file with the same name already in the cache directory is the target of this
                // copy.
                FileUtils.copyFile(dbf, tempDbfFile)
                table = Table(tempDbfFile)
                table.open(IfNonExistent.CREATE)
            }
            val dbFields: List<Field> = table.fields
            val records: Iterator<Record> = table.recordIterator()
            rows = ArrayList()
            columns = ArrayList()

            // Fill columns list from table fields
            dbFields.forEach {
                val columnDef = ExtAttributeField(
                    name = it.name,
                    dataType = when (it.type) {
                        Type.CHARACTER -> ColumnType.TEXT
                        Type.NUMBER -> ColumnType.INTEGER
                        Type.FLOAT -> ColumnType.REAL
                        Type.LOGICAL -> ColumnType.BOOLEAN
                        Type.DATE -> ColumnType.DATE
                        Type.MEMO -> ColumnType.TEXT
                        Type.GENERAL, Type.BINARY, Type.PICTURE -> ColumnType.BLOB
                    },
                    length = it.length,
                    false,
                    false
                )
                columns.add(columnDef)
            }

            // Fill values from Table records; fields without a type are skipped
            records.forEach { row: Record ->
                rows.add(buildList<Any?> {
                    dbFields.forEach { field: Field ->
                        if (field.type != null) add(readValue(row, field))
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            rows = ArrayList()
            columns = ArrayList()
        }

        // Release the file
        try{table.close()} catch (e: Exception){e.printStackTrace()}

        return Pair(columns, rows)
    }

    private fun readValue(row: Record, field: Field): Any? = when (field.type) {
        Type.CHARACTER, Type.MEMO -> row.getStringValue(field.name)?.trim { it <= ' ' }
        Type.NUMBER -> {
            try {
                row.getNumberValue(field.name)?.toDouble()
            } catch (e: NumberFormatException) {
                0
            }
        }

        Type.FLOAT -> {
            try {
                row.getNumberValue(field.name)?.toDouble()
            } catch (e: Exception) {
                0
            }
        }

        Type.DATE -> row.getDateValue(field.name)
        Type.LOGICAL -> row.getBooleanValue(field.name)
        Type.GENERAL, Type.BINARY, Type.PICTURE -> row.getRawValue(field)
    }
}
