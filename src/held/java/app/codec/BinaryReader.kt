package app.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.buffer.HeapNode

class BinaryReader() {
    var position: Int = 0
    /**
     * This holds a ByteArray for the read methods or an Array<HeapNode?> for the heap methods;
     * calling the other kind throws ClassCastException.
     */
    var buffer: Any? = null

    constructor(data: ByteArray) : this() {
        buffer = data
    }

    fun readByte(): Byte {
        val byte = (buffer as ByteArray)[position]
        position += 1
        return byte
    }

    fun readDouble(
        order: ByteOrder = ByteOrder.LITTLE_ENDIAN,
        flags: Int = 0,
    ): Double {
        var resolvedOrder = order
        // Bit 0 of flags forces little-endian whatever byteOrder says.
        if ((flags and 1) != 0) {
            resolvedOrder = ByteOrder.LITTLE_ENDIAN
        }

        var bytes = readBytes(position, 8)
        if (resolvedOrder == ByteOrder.BIG_ENDIAN) {
            bytes = bytes.reversedArray()
        }

        var i = 0
        val converted = ByteArray(bytes.size)
        // Both reversals cancel for big-endian input, so ByteBuffer's default big-endian read sees
        // file order; little-endian input is reversed once. Example: 01 00 00 00 read
        // little-endian gives 1.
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

        var i = 0
        val converted = ByteArray(bytes.size)
        for (index in bytes.indices.reversed()) {
            converted[i] = bytes[index]
            i += 1
        }

        return ByteBuffer.wrap(converted).getInt()
    }

    fun readLong(): Long {
        // Always little-endian; there is no order parameter.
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

        // The bytes are masked and joined in a Long, so the result is 0 to 4294967295 and never
        // negative.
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
            System.arraycopy(data, offset, out, 0, data.size - offset)
        } else {
            System.arraycopy(data, offset, out, 0, length)
        }

        // Position advances by the full length even when the read was cut short at the end.
        position += length
        return out
    }

    /**
     * The heap is 1-based with slot 0 unused, and position is the last occupied slot. The parent
     * of slot k is k shr 1, so reaching 0 means k is the root.
     */
    fun siftUp(
        k: Int,
        node: HeapNode,
    ) {
        val heap = buffer as Array<HeapNode?>
        var index = k
        var parentIndex = index shr 1

        while (parentIndex != 0) {
            val parentNode = heap[parentIndex]!!
            // Equal keys stop here, so a node never passes a parent with the same key.
            if (node.key - parentNode.key >= 0L) {
                break
            }

            parentNode.index = index
            heap[index] = parentNode

            index = parentIndex
            parentIndex = index shr 1
        }

        heap[index] = node
        node.index = index
    }

    fun remove(node: HeapNode) {
        val heap = buffer as Array<HeapNode?>
        var k = node.index
        // An index of -1 marks a node that is not in the heap.
        require(k != -1)

        val last = heap[position]!!
        node.index = -1
        heap[position] = null
        position -= 1
        if (node === last) {
            return
        }

        // The last node fills the gap at k; its key decides whether it stays, sifts down or sifts
        // up.
        val difference = last.key - node.key
        when {
            difference == 0L -> {
                heap[k] = last
                last.index = k
                return
            }

            difference > 0L -> {
                // Sift the moved node down towards the smaller child.
                while (true) {
                    val leftIndex = k shl 1
                    val rightIndex = leftIndex + 1
                    var minChild: HeapNode

                    if (rightIndex <= position) {
                        minChild = heap[leftIndex]!!
                        val rightChild = heap[rightIndex]!!

                        if (rightChild.key - minChild.key <= 0L) {
                            minChild = rightChild
                        }
                    } else {
                        if (leftIndex > position) {
                            break
                        }
                        minChild = heap[leftIndex]!!
                    }

                    if (minChild.key - last.key >= 0L) {
                        break
                    }

                    val childIndex = minChild.index
                    minChild.index = k
                    heap[k] = minChild
                    k = childIndex
                }

                heap[k] = last
                last.index = k
                return
            }

            else -> siftUp(k, last)
        }
    }

    fun skip(n: Int) {
        position += n
    }
}
