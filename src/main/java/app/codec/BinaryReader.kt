/*
 * Sequentially decodes bytes, 32-bit and 64-bit integers and doubles from a byte array, advancing
 * a shared position cursor. Each multi-byte read calls readBytes at the current position, which
 * moves the cursor forward. It then reorders the bytes so that a big-endian ByteBuffer or manual
 * shifts yield the value in the requested byte order. Values come out in the order the calls are
 * made, and skip moves the cursor without reading.
 */
package app.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder

class BinaryReader() {
    /**
     * Index of the next byte to read; reads and skip only add to it.
     */
    var position: Int = 0
    /**
     * This holds the ByteArray the read methods read from.
     */
    var buffer: Any? = null

    constructor(data: ByteArray) : this() {
        buffer = data
    }

    fun readByte(): Byte {
        // Throws when position is at or past the end of the array.
        val byte = (buffer as ByteArray)[position]
        position += 1
        return byte
    }

    fun readDouble(
        order: ByteOrder = ByteOrder.LITTLE_ENDIAN,
        flags: Int = 0,
    ): Double {
        var resolvedOrder = order
        // Bit 1 of flags overrides order with little-endian.
        if ((flags and 1) != 0) {
            resolvedOrder = ByteOrder.LITTLE_ENDIAN
        }

        var bytes = readBytes(position, 8)
        if (resolvedOrder == ByteOrder.BIG_ENDIAN) {
            bytes = bytes.reversedArray()
        }

        // ByteBuffer reads big-endian, so this loop reverses the bytes; big-endian input is
        // reversed twice and keeps its order.
        var i = 0
        val converted = ByteArray(bytes.size)
        for (index in bytes.indices.reversed()) {
            converted[i] = bytes[index]
            i += 1
        }

        return ByteBuffer.wrap(converted).getDouble()
    }

    fun readInt(
        order: ByteOrder = ByteOrder.LITTLE_ENDIAN,
        flags: Int = 0,
    ): Int {
        var resolvedOrder = order
        if ((flags and 1) != 0) {
            resolvedOrder = ByteOrder.LITTLE_ENDIAN
        }

        var bytes = readBytes(position, 4)
        if (resolvedOrder == ByteOrder.BIG_ENDIAN) {
            bytes = bytes.reversedArray()
        }

        // Little-endian bytes 01 00 00 00 become 00 00 00 01 here, which reads as 1.
        var i = 0
        val converted = ByteArray(bytes.size)
        for (index in bytes.indices.reversed()) {
            converted[i] = bytes[index]
            i += 1
        }

        return ByteBuffer.wrap(converted).getInt()
    }

    fun readLong(): Long {
        val byteOrder = ByteOrder.LITTLE_ENDIAN
        var bytes = readBytes(position, 8)
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            bytes = bytes.reversedArray()
        }

        var i = 0
        val converted = ByteArray(bytes.size)
        for (index in bytes.indices.reversed()) {
            converted[i] = bytes[index]
            i += 1
        }

        return ByteBuffer.wrap(converted).getLong()
    }

    fun readUnsignedInt(byteOrder: ByteOrder): Long {
        var bytes = readBytes(position, 4)
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            bytes = bytes.reversedArray()
        }

        var i = 0
        val converted = ByteArray(bytes.size)
        for (index in bytes.indices.reversed()) {
            converted[i] = bytes[index]
            i += 1
        }

        // Masking each byte with 0xFF stops sign extension, so FF FF FF FF gives 4294967295 rather
        // than -1.
        return (
            (converted[0].toLong() and 0xFF) shl 24 or
                ((converted[1].toLong() and 0xFF) shl 16) or
                ((converted[2].toLong() and 0xFF) shl 8) or
                (converted[3].toLong() and 0xFF)
        )
    }

    fun readBytes(
        offset: Int,
        length: Int,
    ): ByteArray {
        val out = ByteArray(length)
        val data = buffer as ByteArray

        // A read past the end copies only the remaining bytes; the rest stays zero.
        if (offset + length > data.size) {
            // If offset is already past the end, the copy length is negative and arraycopy throws.
            System.arraycopy(data, offset, out, 0, data.size - offset)
        } else {
            System.arraycopy(data, offset, out, 0, length)
        }

        // Position advances by the full length even on a short read, and it ignores offset, so
        // callers pass position to keep the two in step.
        position += length
        return out
    }

    fun skip(n: Int) {
        position += n
    }
}
