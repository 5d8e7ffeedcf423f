/*
 * Collects standalone helpers for an Android app. They read typed values from SQLite cursors, read
 * large blobs piece by piece, convert between hex text and bytes or colors, trace a closed
 * polyline into a Path, compute map ground resolution, convert Google map bounds into Mercator
 * GeoBounds, and pick a color from a value's magnitude. The cursor readers share one rule: a
 * column missing from the result set gives a default instead of an exception. Each plain-call
 * cursor function only forwards to its extension form.
 */
package app.io

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Path
import android.util.Log
import app.context.ProjectHelper
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.gnss3.FixType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow

/**
 * Only regular files are removed; a directory is logged but kept, and any exception is swallowed,
 * so callers get no sign of failure.
 */
fun deleteFile(file: File, ) {
    try {
        if (file.exists()) {
            Log.e("DELETE", "Delete File " + file.absolutePath)
            if (!file.isDirectory) {
                file.delete()
            }
        }
    } catch (e: Exception) { }
}

/**
 * The list must hold at least one point, since points[0] is read first; close() joins the last
 * point back to the first, so the result is always a closed shape.
 */
fun Path.appendPolyline(points: ArrayList<Vec2>) {
    this.moveTo(points[0].x.toFloat(), points[0].y.toFloat())
    for ((i, pt) in points.withIndex()) {
        if (i == 0) continue
        this.lineTo(pt.x.toFloat(), pt.y.toFloat())
    }
    this.close()
}

// Pads the value to eight hex digits and reorders its four bytes
fun colorToHexString(color: Int): String {
    // For example, 0xFF112233 becomes "FF112233" and then "FF332211": the first byte stays in
    // front and the other three are reversed.
    var hex = Integer.toHexString(color).uppercase()
    while (hex.length < 8) {
        hex = "0" + hex
    }
    val first = hex.substring(0, 2)
    val second = hex.substring(2, 4)
    val third = hex.substring(4, 6)
    val fourth = hex.substring(6)
    return first + fourth + third + second
}

/**
 * For example, "1AFF" gives [0x1A, -1], because toByte wraps values above 0x7F to negatives. An
 * odd length fails the check, and a non-hex pair throws from toInt(16).
 */
fun String.hexStringToBytes(): ByteArray {
    check(this.length % 2 == 0) { "Must have an even length" }
    return this.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

fun Cursor.getBlobColumn(columnName: String): ByteArray? {
    val colIdx = this.getColumnIndex(columnName)
    if (colIdx < 0) return null
    return this.getBlob(colIdx)
}

/**
 * A missing column and SQL NULL both read as 0.0, so callers cannot tell them apart from a stored
 * zero.
 */
fun Cursor.getDoubleColumn(columnName: String): Double {
    val colIdx = this.getColumnIndex(columnName)
    if (colIdx < 0) return 0.0
    if (this.isNull(colIdx)) return 0.0
    return this.getDouble(colIdx)
}

/**
 * Any nonzero integer is true; a missing or NULL column falls back to 0 and reads as false.
 */
fun Cursor.getBooleanColumn(columnName: String): Boolean {
    return this.getIntColumn(0, columnName) != 0
}

fun Cursor.getIntColumn(defaultValue: Int, columnName: String): Int {
    val colIdx = this.getColumnIndex(columnName)
    if (colIdx < 0 || this.isNull(colIdx)) return defaultValue
    return this.getInt(colIdx)
}

fun Cursor.getLongColumn(columnName: String): Long {
    val colIdx = this.getColumnIndex(columnName)
    if (colIdx < 0 || this.isNull(colIdx)) return 0L
    return this.getLong(colIdx)
}

/**
 * SQL NULL, a missing column and any exception during lookup or read all give "".
 */
fun Cursor.getStringColumn(columnName: String): String {
    val value: String?
    try {
        val colIdx = this.getColumnIndex(columnName)
        if (colIdx < 0) return ""
        value = this.getString(colIdx)
    } catch (e: Exception) {
        return ""
    }
    return value ?: ""
}

// Plain-call forms of the cursor helpers above: getStringColumn(cursor, "name")
@JvmName("getStringColumnOf")
fun getStringColumn(cursor: Cursor, columnName: String): String = cursor.getStringColumn(columnName)

/**
 * Each JvmName keeps the plain form from clashing with its extension twin, which compiles to a
 * static method with the same parameter list.
 */
@JvmName("getIntColumnOf")
fun getIntColumn(cursor: Cursor, defaultValue: Int, columnName: String): Int = cursor.getIntColumn(defaultValue, columnName)

@JvmName("getLongColumnOf")
fun getLongColumn(cursor: Cursor, columnName: String): Long = cursor.getLongColumn(columnName)

@JvmName("getBooleanColumnOf")
fun getBooleanColumn(cursor: Cursor, columnName: String): Boolean = cursor.getBooleanColumn(columnName)

@JvmName("getBlobColumnOf")
fun getBlobColumn(cursor: Cursor, columnName: String): ByteArray? = cursor.getBlobColumn(columnName)

// Meters per screen pixel at the given latitude and zoom level
fun groundResolution(map: GoogleMap, latitude: Double, zoom: Float): Double {
    // The 256-pixel tile is scaled by screen density relative to 160 dpi, so a 480 dpi screen
    // gives 768.
    val tileSize: Double = ProjectHelper.getAppContext().resources.displayMetrics.densityDpi.toDouble() / 160 * 256
    val scale: Double = 2.0.pow(zoom.toDouble())
    // The constant doubled is the spherical Mercator world width in meters, scaled by
    // cos(latitude); at zoom 0, on the equator and at 160 dpi, this gives about 156543 meters per
    // pixel.
    return cos(Math.toRadians(latitude)) * 2.003750834278924E07 * 2 / scale / tileSize
}

// Reads a blob in chunks of at most 1000000 bytes
fun SQLiteDatabase.readBlobInChunks(table: String, pkeyField: String, id: Long, blobField: String): ByteArray {
    val lengthSql =
        StringBuilder("SELECT length(").append(blobField).append(") FROM ").append(table).append(" WHERE ")
            .append(pkeyField)
            .append("=?").toString()
    val lengthCursor = this.rawQuery(lengthSql, arrayOf(id.toString()))!!
    var remaining: Long
    if (lengthCursor.moveToFirst()) {
        remaining = lengthCursor.getLong(0)
        lengthCursor.close()
    } else {
        lengthCursor.close()
        // No matching row leaves remaining at 0, so an empty array is returned.
        remaining = 0L
    }
    val bytes = ArrayList<Byte>()
    // SQLite's substr counts from 1, so the first chunk starts at offset 1.
    var offset = 1
    while (remaining > 0L) {
        // For a 2500000-byte blob, the loop asks for offsets 1, 1000001 and 2000001, with lengths
        // 1000000, 1000000 and 500000.
        val chunkSql = "SELECT substr(" + blobField + ", " + offset + "," + min(remaining, 1000000L) + ") FROM " + table +
            " WHERE " + pkeyField + "=?"
        val chunkCursor = this.rawQuery(chunkSql, arrayOf(id.toString()))!!
        val chunk: ByteArray?
        if (chunkCursor.moveToFirst()) {
            chunk = chunkCursor.getBlob(0)
            chunkCursor.close()
        } else {
            chunkCursor.close()
            chunk = null
        }
        // A vanished row stops the loop and returns the bytes already gathered.
        if (chunk == null) break
        bytes.addAll(chunk.toList())
        remaining -= chunk.size.toLong()
        offset += chunk.size
    }
    return bytes.toByteArray()
}

// Keeps only hex digits and pads an odd-length result
fun String.filterHexDigits(): String {
    // For example, "0x1g-f" keeps 0, 1 and F, giving "01F", which is then padded at the end to
    // "01F0".
    val upper = this.uppercase()
    var hex = ""
    for (i in 0 until upper.length) {
        val c = upper[i]
        if (c.isDigit()) {
            hex += c
        }
        if (c.isLetter()) {
            when (c) {
                'A', 'B', 'C', 'D', 'E', 'F' -> hex += c
                else -> {}
            }
        }
    }
    if (hex.length % 2 != 0) {
        return hex + "0"
    }
    return hex
}

fun fromGoogleBounds(bounds: LatLngBounds): GeoBounds {
    val sw = bounds.southwest
    val ne = bounds.northeast

    val swPoint: Vec2 = GeoUtils.latLngToMercator(sw)
    val nePoint: Vec2 = GeoUtils.latLngToMercator(ne)

    // The southwest corner is passed first, then the northeast.
    return GeoBounds(swPoint, nePoint)
}

/**
 * The sign is ignored. With threshold 0.1, 0.05 is green, -0.3 takes the RtkFloat color and 0.7 is
 * red; a threshold of 0.5 or more leaves the middle branch unreachable.
 */
fun Double.thresholdColor(threshold: Double): Int {
    return when {
        abs(this) < threshold -> {
            Color.GREEN
        }

        abs(this) < 0.5 -> {
            FixType.RtkFloat.color
        }

        else -> {
            Color.RED
        }
    }
}
