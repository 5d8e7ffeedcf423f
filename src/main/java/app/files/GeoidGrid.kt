/*
 * Reads geoid undulations from a binary grid file in the Geoids storage folder, keeping the file
 * open for random access. The constructor reads a 40-byte header of four doubles and two ints.
 * undulationAt then seeks straight to the four float cells around a point and blends them. The
 * height conversions add or subtract that undulation and map any no-data result to 0.0.
 */
package app.files

import app.callbacks.StorageDirs
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.floor

class GeoidGrid @Throws(IOException::class) constructor(private val fileName: String) : GeoidModel {
    private val originX: Double
    private val originY: Double
    private val cellWidth: Double
    private val cellHeight: Double
    private val columnCount: Int
    private val rowCount: Int
    private val noDataValue: Float

    private val reader: RandomAccessFile

    init {
        val geoidsDir = File(StorageDirs.storageRoot, "Geoids")
        val gridFile = File(geoidsDir, fileName)
        reader = RandomAccessFile(gridFile, "r")
        noDataValue = -88.8888f
        reader.seek(0)
        originX = reader.readDouble()
        val y = reader.readDouble()
        // A value above 180 is moved into the negative range, so 359.5 becomes -0.5.
        originY = if (y > 180) y - 360 else y
        cellWidth = reader.readDouble()
        cellHeight = reader.readDouble()
        columnCount = reader.readInt()
        rowCount = reader.readInt()
    }

    override fun getName(): String {
        return fileName
    }

    override fun undulationAt(lon: Double, lat: Double): Double {
        val noData = noDataValue.toDouble()
        val latShift = lat - originY
        val lonShift = lon - originX
        if (latShift < 0 || lonShift < 0) {
            return noData
        } else if (latShift > (rowCount - 1) * cellHeight) {
            return noData
        } else if (lonShift > (columnCount - 1) * cellWidth) {
            return noData
        }

        val indexes: MutableList<Int> = ArrayList()
        var i: Int = floor(latShift / cellHeight).toInt()
        var j: Int = floor(lonShift / cellWidth).toInt()
        // Cells are stored with i varying fastest. With rowCount 100, i 3 and j 2, the corners are
        // 203, 204, 303 and 304, and the first sits at byte 40 + 203 * 4 = 852.
        indexes.add(0, i + (j * rowCount))
        indexes.add(1, i + (j * rowCount) + 1)
        indexes.add(2, i + ((j + 1) * rowCount))
        indexes.add(3, i + ((j + 1) * rowCount) + 1)
        val corners = FloatArray(4)
        try {
            for (c in 0..3) {
                reader.seek(40L + indexes[c] * 4)
                corners[c] = reader.readFloat()
                // A corner equal to the no-data marker or above 10000 in magnitude, or a failed
                // read, makes the whole result no-data.
                if (abs(corners[c] - noDataValue) < 0.0001) {
                    return noData
                } else if (abs(corners[c]) > 10000) {
                    return noData
                }
            }
        } catch (ex: IOException) {
            return noData
        }
        // linear interpolation
        val left = corners[0] + (corners[2] - corners[0]) / cellWidth * (lonShift - cellWidth * j)
        val right = corners[1] + (corners[3] - corners[1]) / cellWidth * (lonShift - cellWidth * j)
        return left + (right - left) / cellHeight * (latShift - cellHeight * i)
    }

    override fun toEllipsoidal(lon: Double, lat: Double, height: Double): Double {
        val undulation: Double = undulationAt(lon, lat)
        // A no-data undulation returns 0.0, not the input height. Otherwise 100 with an undulation
        // of -30 gives 70.
        return if (abs(undulation - noDataValue) < 0.0001) {
            0.0
        } else {
            height + undulation
        }
    }

    override fun toOrthometric(lon: Double, lat: Double, height: Double): Double {
        val undulation: Double = undulationAt(lon, lat)
        return if (abs(undulation - noDataValue) < 0.0001) {
            0.0
        } else {
            height - undulation
        }
    }

    // The grid's extent in degrees, read by GeoUtils.loadGeoid's range check. The GTX header is
    // latitude first (origin, step, count), so originX, cellWidth and columnCount are latitude.
    val lonOrigin: Double get() = originY
    val latOrigin: Double get() = originX
    val lonStep: Double get() = cellHeight
    val latStep: Double get() = cellWidth
    val lonCount: Int get() = rowCount
    val latCount: Int get() = columnCount
}
