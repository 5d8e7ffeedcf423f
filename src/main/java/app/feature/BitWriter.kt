/*
 * Keeps one list, points, for two uses: addPointIfSpaced stores accepted (lat, lon) pairs in it,
 * and writeBits packs bits into it as bytes, high bit first, with bitCount counting the filled
 * bits of the last byte.
 */
package app.feature

import kotlin.math.abs

class BitWriter(var bitCount: Int = 16) {

    var points = ArrayList<Any>()

    fun addPointIfSpaced(minDistLat: Int, lat: Double, lon: Double): Boolean {

        for(point in points) {
            val pair = point as Pair<*, *>
            val latDistance = abs(lat - (pair.first as Number).toDouble())
            val longDistance = abs(lon - (pair.second as Number).toDouble())

            val latThreshold = minDistLat.toDouble()
            val lonThreshold = minDistLat.toDouble()

            // A point is rejected only when both offsets fall below the same threshold. For
            // example, with threshold 1 and stored point (10, 20), the point (10.5, 25) is kept
            // because its longitude offset is 5.
            if (latDistance < latThreshold && longDistance < lonThreshold) {

                // Point is too close to previous ones
                return false
            }
        }

        // Point is sufficiently spaced
        points.add(Pair(lat, lon))
        return true
    }

    fun writeBits(valueToWrite: Number, nbits: Int) {

        for (i in (nbits - 1) downTo 0) {

            val longValue: Long? = when(valueToWrite) {
                is Long -> valueToWrite
                is Int -> valueToWrite.toLong()
                is Short -> valueToWrite.toLong()
                is Byte -> valueToWrite.toLong()
                else -> null
            }

            // Double or Float inputs give all-zero bits. Starting from a fresh byte, writeBits(5,
            // 3) sets 0x80, then leaves a zero bit, then reaches 0xA0.
            val bit: Byte = if (longValue != null) {
                (longValue and Math.pow(2.0, i.toDouble()).toLong()).ushr(i).toByte()
            } else {
                0
            }

            if (this.bitCount == 0) {

                this.points.add(0x0.toByte())
            }

            this.bitCount++

            this.points[this.points.size - 1] = ((bit.toInt() shl (8 - this.bitCount)) or (this.points[this.points.size - 1] as Number).toInt()).toByte()

            if (this.bitCount == 8) {

                this.bitCount = 0
            }
        }
    }
}
