/*
 * Appends little-endian bytes of an Int or Double to a growable byte list; callers add to whatever
 * the list already holds, and the list is never cleared.
 */
package app.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ByteWriter {

    @JvmStatic
    fun writeIntLittleEndian(bytes: ArrayList<Byte>, value: Int) {
        val byteOrder = ByteOrder.LITTLE_ENDIAN
        writeIntBytes(bytes, value, byteOrder)
    }

    @JvmStatic
    fun writeDoubleLittleEndian(bytes: ArrayList<Byte>, value: Double) {
        writeDoubleBytes(bytes, value)
    }

    /**
     * The byte order is fixed here, so both double writers produce the same output, e.g. 1.0
     * appends 0,0,0,0,0,0,-16,63.
     */
    @JvmStatic
    fun writeDoubleBytes(bytes: ArrayList<Byte>, value: Double) {
        val byteOrder = ByteOrder.LITTLE_ENDIAN
        val byteArray = ByteArray(8)
        ByteBuffer.wrap(byteArray).order(byteOrder).putDouble(value)
        var index = 0
        while (index < 8) {
            bytes.add(byteArray[index])
            index++
        }
    }

    /**
     * Encodes into a scratch array, then copies all four bytes in order, e.g. value 1 appends
     * 1,0,0,0 in little-endian or 0,0,0,1 in big-endian.
     */
    @JvmStatic
    fun writeIntBytes(
        bytes: ArrayList<Byte>,
        value: Int,
        byteOrder: ByteOrder,
    ) {
        val byteArray = ByteArray(4)
        ByteBuffer.wrap(byteArray).order(byteOrder).putInt(value)
        var index = 0
        while (index < 4) {
            bytes.add(byteArray[index])
            index++
        }
    }
}
