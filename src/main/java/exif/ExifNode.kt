/*
 * Decodes one geometry from a byte array. The array starts with a header of two marker bytes, two
 * more bytes and a four-byte int, then an optional envelope, then a geometry record that begins
 * with its own byte-order byte and type code. parse checks the header, skips the envelope, peeks
 * at the type code, rewinds and hands the shared BinaryReader to helpers that each consume one
 * record. The reader's position is the only state they share, so each helper must stop just past
 * what it read. The node's name becomes the label of every Point, LineString, PointGeometry and
 * Polygon2 it builds.
 */
package exif

import app.codec.BinaryReader
import app.geometry.Geometry
import app.geometry.LineString
import app.geometry.Point
import app.geometry.PointGeometry
import app.geometry.Polygon2
import java.nio.ByteOrder

class ExifNode {
    /**
     * 0 for a node built with a name and 1 for one built without; toString depends on it.
     */
    @JvmField
    val kind: Int
    @JvmField
    var name: String? = null

    constructor() {
        this.kind = 1
    }

    constructor(name: String) {
        this.kind = 0
        this.name = name
    }

    /**
     * A named node prints its name in angle brackets, so NO_THREAD_ELEMENTS shows as
     * <NO_THREAD_ELEMENTS>; an unnamed node falls back to the default identity string.
     */
    override fun toString(): String {
        when (this.kind) {
            0 -> return "<" + this.name + ">"
            else -> return super.toString()
        }
    }

    /**
     * Returns null when the marker bytes, flag bits or type code are not recognised; otherwise
     * every geometry produced carries this node's name, or an empty label when the name is null.
     */
    fun parse(exifData: ByteArray): Geometry? {
        val label = this.name ?: ""
        val `in` = BinaryReader(exifData)
        val b1 = `in`.readByte()
        val b2 = `in`.readByte()
        // The third header byte is read only to move past it.
        `in`.readByte()
        val minorVer = `in`.readByte()
        // Header must start with "GP" and have flag bits 5 and 4 clear
        if (b1.toInt() != 71 || b2.toInt() != 80) return null
        // Infix and and ushr share one precedence and group left to right, so this is (flags and
        // 32) ushr 5, which isolates bit 5.
        val env = minorVer.toInt() and 32 ushr 5
        if (env == 1) return null
        val ind = minorVer.toInt() and 16 ushr 4
        if (ind == 1) return null
        // Bits 1 to 3 set the envelope size in doubles. Indicator 1 gives 4 shl 3 = 32, indicators
        // 2 and 3 give 48, and 4 gives 64. Indicators 5 to 7 return null. For example, flags 0x03
        // give indicator (3 and 14) ushr 1 = 1 and set bit 0 for little-endian.
        val envIndType = minorVer.toInt() and 14 ushr 1
        var envelopeLength = 0
        when (envIndType) {
            0 -> envelopeLength = 0
            1 -> envelopeLength = 4 shl 3
            2 -> envelopeLength = 6 shl 3
            3 -> envelopeLength = 6 shl 3
            4 -> envelopeLength = 8 shl 3
            else -> return null
        }

        // Bit 0 sets the byte order only for the header int read next; the geometry record carries
        // its own order byte.
        val endianness = minorVer.toInt() and 1
        val bot = if (endianness == 0)
            ByteOrder.BIG_ENDIAN
        else
            ByteOrder.LITTLE_ENDIAN

        // The header int is read only to advance past it; its value is not kept.
        `in`.readInt(bot, 2)
        `in`.position += envelopeLength
        // Peeks at the record's byte-order byte (1 means little-endian, anything else big-endian)
        // so the type code is read in the right order.
        val bot2 = if (`in`.readByte().toInt() == 1)
            ByteOrder.LITTLE_ENDIAN
        else
            ByteOrder.BIG_ENDIAN
        // The five positions rewound below are this order byte plus the four type bytes, which
        // each reader skips again with position += 4.
        val geometryType = `in`.readInt(bot2, 2)
        // Step back so each reader starts at the byte-order byte
        `in`.position = `in`.position - 5
        // The last digits choose the shape and the thousands choose the extra ordinates: +1000
        // adds z, +2000 adds m and +3000 adds both. So 1004 is a multi-point with z, 2005 a
        // multi-line with m, and 3006 a multi-polygon with z and m. Codes 11 to 16 share the line
        // and polygon readers, and any other code returns null.
        when (geometryType) {
            // A plain point is read inline: its order byte, four skipped type bytes, then x and y.
            1 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val p = Point()
                p.label = label
                p.x = `in`.readDouble(order, 2)
                p.y = `in`.readDouble(order, 2)
                return p
            }

            // Single lines and polygons go straight to helpers, which read their own order byte
            // from the rewound position.
            2, 13 -> return this.readFirstGroup(`in`)
            3, 14 -> return this.readChainA(`in`)
            // Each member point repeats its own order byte and type, so the order is read again
            // for each point and may differ from the outer one.
            4 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mp = PointGeometry(ArrayList<Point>())
                mp.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val bot3 = if (`in`.readByte().toInt() == 1)
                        ByteOrder.LITTLE_ENDIAN
                    else
                        ByteOrder.BIG_ENDIAN
                    `in`.position += 4
                    val pp = Point()
                    pp.label = label
                    pp.x = `in`.readDouble(bot3, 2)
                    pp.y = `in`.readDouble(bot3, 2)
                    mp.points.add(pp)
                }
                return mp
            }

            // Each member line's parts are appended to one LineString, so a three-member input
            // gives a single LineString with three parts.
            5, 11 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mls = LineString()
                mls.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ls = this.readFirstGroup(`in`)
                    mls.parts.addAll(ls.parts)
                }
                return mls
            }

            // Members are flattened into one Polygon2: each member's outer ring joins rings and
            // its holes join holes, so holes are no longer grouped by member.
            6, 12, 15, 16 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val p = Polygon2()
                p.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ps = this.readChainA(`in`)
                    p.rings.addAll(ps.rings)
                    p.holes.addAll(ps.holes)
                }
                return p
            }

            // The order byte and type are consumed here, so readQuadEntry starts directly at x, y,
            // z.
            1001 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                return this.readQuadEntry(`in`, order)
            }

            1002, 1013 -> return this.readThirdGroup(`in`)
            1003, 1014 -> return this.readChainC(`in`)
            1004 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mp = PointGeometry(ArrayList<Point>())
                mp.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val bot3 = if (`in`.readByte().toInt() == 1)
                        ByteOrder.LITTLE_ENDIAN
                    else
                        ByteOrder.BIG_ENDIAN
                    `in`.position += 4
                    val pp = this.readQuadEntry(`in`, bot3)
                    mp.points.add(pp)
                }
                return mp
            }

            1005, 1011 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mls = LineString()
                mls.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ls = this.readThirdGroup(`in`)
                    mls.parts.addAll(ls.parts)
                }
                return mls
            }

            1006, 1012, 1015, 1016 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val p = Polygon2()
                p.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ps = this.readChainC(`in`)
                    p.rings.addAll(ps.rings)
                    p.holes.addAll(ps.holes)
                }
                return p
            }

            // As in 1001, the header is consumed here and readTripleEntry reads x, y, m.
            2001 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                return this.readTripleEntry(`in`, order)
            }

            2002, 2013 -> return this.readSecondGroup(`in`)
            2003, 2014 -> return this.readChainB(`in`)
            2004 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mp = PointGeometry(ArrayList<Point>())
                mp.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val bot3 = if (`in`.readByte().toInt() == 1)
                        ByteOrder.LITTLE_ENDIAN
                    else
                        ByteOrder.BIG_ENDIAN
                    `in`.position += 4
                    val pp = this.readTripleEntry(`in`, bot3)
                    mp.points.add(pp)
                }
                return mp
            }

            2005, 2011 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mls = LineString()
                mls.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ls = this.readSecondGroup(`in`)
                    mls.parts.addAll(ls.parts)
                }
                return mls
            }

            2006, 2012, 2015, 2016 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val p = Polygon2()
                p.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ps = this.readChainB(`in`)
                    p.rings.addAll(ps.rings)
                    p.holes.addAll(ps.holes)
                }
                return p
            }

            // Unlike the 1001 and 2001 branches, readFullEntry consumes the order byte and type
            // itself, which is why the 3004 loop calls it without reading either.
            3001 -> return this.readFullEntry(`in`)
            3002, 3013 -> return this.readFourthGroup(`in`)
            3003, 3014 -> return this.readChainD(`in`)
            3004 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mp = PointGeometry(ArrayList<Point>())
                mp.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count)
                    mp.points.add(this.readFullEntry(`in`))
                return mp
            }

            3005, 3011 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val mls = LineString()
                mls.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ls = this.readFourthGroup(`in`)
                    mls.parts.addAll(ls.parts)
                }
                return mls
            }

            3006, 3012, 3015, 3016 -> {
                val order = if (`in`.readByte().toInt() == 1)
                    ByteOrder.LITTLE_ENDIAN
                else
                    ByteOrder.BIG_ENDIAN
                `in`.position += 4
                val p = Polygon2()
                p.label = label
                val count = `in`.readUnsignedInt(order)
                for (i in 0 until count) {
                    val ps = this.readChainD(`in`)
                    p.rings.addAll(ps.rings)
                    p.holes.addAll(ps.holes)
                }
                return p
            }

            else -> return null
        }
    }

    /**
     * Reads a point count, then that many x, y pairs in the given order. It reads no order byte,
     * so the caller must leave the reader at the count. A count of 0 gives an empty list.
     */
    fun readEntryList(`in`: BinaryReader, bot: ByteOrder): ArrayList<Point> {
        val rv = ArrayList<Point>()
        val count = `in`.readUnsignedInt(bot)
        for (i in 0 until count) {
            val p = Point()
            p.label = this.name ?: ""
            p.x = `in`.readDouble(bot, 2)
            p.y = `in`.readDouble(bot, 2)
            rv.add(p)
        }
        return rv
    }

    /**
     * Reads x, y, then m, leaving z unset; used for the 2000 family, which carries m but no z.
     */
    fun readTripleEntry(`in`: BinaryReader, bot: ByteOrder): Point {
        val p = Point()
        p.label = this.name ?: ""
        p.x = `in`.readDouble(bot, 2)
        p.y = `in`.readDouble(bot, 2)
        p.m = `in`.readDouble(bot, 2)
        return p
    }

    /**
     * Reads x, y, then z; used for the 1000 family, which carries z but no m.
     */
    fun readQuadEntry(`in`: BinaryReader, bot: ByteOrder): Point {
        val p = Point()
        p.label = this.name ?: ""
        p.x = `in`.readDouble(bot, 2)
        p.y = `in`.readDouble(bot, 2)
        p.z = `in`.readDouble(bot, 2)
        return p
    }

    /**
     * Each group reader consumes one complete line record (order byte, four skipped type bytes,
     * point count, points) and wraps the points as the only part of a new LineString.
     */
    fun readFirstGroup(`in`: BinaryReader): LineString {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4

        val l = LineString()
        l.label = this.name ?: ""
        val pa = this.readEntryList(`in`, bot)
        l.parts.add(pa)
        return l
    }

    /**
     * Same layout as readFirstGroup, with m after x and y in each point.
     */
    fun readSecondGroup(`in`: BinaryReader): LineString {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4

        val l = LineString()
        l.label = this.name ?: ""
        val pa = ArrayList<Point>()
        val count = `in`.readUnsignedInt(bot)
        for (i in 0 until count)
            pa.add(this.readTripleEntry(`in`, bot))
        l.parts.add(pa)
        return l
    }

    /**
     * Same layout as readFirstGroup, with z after x and y in each point.
     */
    fun readThirdGroup(`in`: BinaryReader): LineString {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4

        val l = LineString()
        l.label = this.name ?: ""
        var pa = ArrayList<Point>()
        val count = `in`.readUnsignedInt(bot)
        for (i in 0 until count)
            pa.add(this.readQuadEntry(`in`, bot))
        l.parts.add(pa)
        return l
    }

    /**
     * Same layout, with z and then m in each point, read through readRing.
     */
    fun readFourthGroup(`in`: BinaryReader): LineString {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4

        val l = LineString()
        l.label = this.name ?: ""
        val pa = this.readRing(`in`, bot, true, true)
        l.parts.add(pa)
        return l
    }

    /**
     * A standalone point record with its own order byte, read as x, y, z, m in that order.
     */
    fun readFullEntry(`in`: BinaryReader): Point {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4

        val p = Point()
        p.label = this.name ?: ""
        p.x = `in`.readDouble(bot, 2)
        p.y = `in`.readDouble(bot, 2)
        p.z = `in`.readDouble(bot, 2)
        p.m = `in`.readDouble(bot, 2)
        return p
    }

    /**
     * Polygon record: after the header comes a ring count, then rings that each start with their
     * own point count. The first ring read becomes the outer ring in rings and the rest go to
     * holes, so with a count of 1 the hole loop does not run.
     */
    fun readChainA(`in`: BinaryReader): Polygon2 {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4
        val outer = Polygon2()
        outer.label = this.name ?: ""
        val count = `in`.readUnsignedInt(bot)
        outer.rings.add(this.readEntryList(`in`, bot))
        for (i in 1 until count) {
            val inner = this.readEntryList(`in`, bot)
            outer.holes.add(inner)
        }
        return outer
    }

    /**
     * As readChainA, but each point also carries m.
     */
    fun readChainB(`in`: BinaryReader): Polygon2 {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4
        val outer = Polygon2()
        outer.label = this.name ?: ""
        val count = `in`.readUnsignedInt(bot)
        outer.rings.add(this.readRing(`in`, bot, false, true))
        for (i in 1 until count) {
            val inner = this.readRing(`in`, bot, false, true)
            outer.holes.add(inner)
        }
        return outer
    }

    /**
     * As readChainA, but each point also carries z.
     */
    fun readChainC(`in`: BinaryReader): Polygon2 {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4
        val outer = Polygon2()
        outer.label = this.name ?: ""
        val count = `in`.readUnsignedInt(bot)
        outer.rings.add(this.readRing(`in`, bot, true, false))
        for (i in 1 until count) {
            val inner = this.readRing(`in`, bot, true, false)
            outer.holes.add(inner)
        }
        return outer
    }

    /**
     * As readChainA, but each point carries z and then m.
     */
    fun readChainD(`in`: BinaryReader): Polygon2 {
        val bot = if (`in`.readByte().toInt() == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        `in`.position += 4
        val outer = Polygon2()
        outer.label = this.name ?: ""
        val count = `in`.readUnsignedInt(bot)
        outer.rings.add(this.readRing(`in`, bot, true, true))
        for (i in 1 until count) {
            val inner = this.readRing(`in`, bot, true, true)
            outer.holes.add(inner)
        }
        return outer
    }

    /**
     * Reads a point count, then that many points of x, y and, when flagged, z and then m. The
     * flags must match the record's type code, or every later read is misaligned. For example,
     * hasZ and hasM both true consume four doubles per point.
     */
    private fun readRing(`in`: BinaryReader, bot: ByteOrder, hasZ: Boolean, hasM: Boolean): ArrayList<Point> {
        val rv = ArrayList<Point>()
        val count = `in`.readUnsignedInt(bot)
        for (i in 0 until count) {
            val p = Point()
            p.label = this.name ?: ""
            p.x = `in`.readDouble(bot, 2)
            p.y = `in`.readDouble(bot, 2)
            if (hasZ) p.z = `in`.readDouble(bot, 2)
            if (hasM) p.m = `in`.readDouble(bot, 2)
            rv.add(p)
        }
        return rv
    }
}
