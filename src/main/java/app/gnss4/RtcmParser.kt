/*
 * Rebuilds RTCM 3 frames from a byte stream fed one byte at a time and checks each one with
 * CRC-24Q. Results go out through LiveData: the antenna named in 1007/1008 messages, and the
 * station position from 1005/1006 messages converted from ECEF to WGS84 latitude, longitude and
 * height. processByte runs a four-state machine whose progress lives in state, buffer,
 * messageLength and bytesRead, so bytes must arrive in stream order.
 */
package app.gnss4

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.codec.TypedWrapper
import app.feature.BitWriter
import app.gnss.GeodeticConverter
import app.geo2.Vec3
import java.math.BigInteger

object RtcmParser {

    /**
     * Published when a received antenna name matches nothing in the list, and after reset.
     */
    val nullAntenna = AntennaModel("ADVNULLANTENNA", n = 0.0, e = 0.0, u = 0.0, frequency = "G01")
    val currentAntenna = MutableLiveData(nullAntenna)

    val position = MutableLiveData(BaseStationPosition())
    val applyBaseAntennaOffset = MutableLiveData(false)

    var state = ParseState.Preamble
    /**
     * Holds the current frame from the 0xD3 byte through the CRC; it is reused for every frame and
     * cleared at the next preamble.
     */
    val buffer = ArrayList<Byte>()

    var messageLength = 0
    var bytesRead = 0

    // Frame: preamble 0xD3, 10-bit payload length, payload, 3 trailing bytes
    fun processByte(byte: Byte) {
        if (state == ParseState.Preamble) {
            if ((byte.toUByte()).toInt() == 0xD3) {
                buffer.clear()
                buffer.add(byte)
                state = ParseState.Length
            }
        } else if (state == ParseState.Length) {
            buffer.add(byte)
            if (buffer.size >= 3) {
                state = ParseState.Message
                // The 10-bit length is the low 2 bits of byte 1 plus all of byte 2, with the 6
                // reserved bits masked off; for example, bytes 0x00 0x13 give 19.
                messageLength =
                    ((((buffer[1].toUByte()).toInt() shl 8) or (buffer[2].toUByte()).toInt()) and 0x3FF)
                bytesRead = 0
                // An empty payload goes straight to CRC, because Message compares only after
                // counting a byte and so could never match 0.
                if (messageLength == 0) state = ParseState.CRC
            }
        } else if (state == ParseState.Message) {
            buffer.add(byte)
            bytesRead += 1
            if (bytesRead == messageLength) {
                state = ParseState.CRC
            }
        } else if (state == ParseState.CRC) {
            buffer.add(byte)
            if (buffer.size == messageLength + 6) {
                state = ParseState.Preamble
                // A frame that fails the CRC is dropped, and its bytes are not rescanned for
                // another 0xD3.
                if (crc24qValid(buffer, messageLength + 3)) {
                    val rtcmData = buffer
                    var bitReader = BitWriter()
                    bitReader.points = ArrayList<Any>(rtcmData)
                    // The message number is the first 12 payload bits; for example, bytes 0x3E
                    // 0xD0 give 0x3E0 | 0xD = 1005.
                    bitReader.bitCount =
                        ((rtcmData[3].toUByte().toInt() shl 4) or (rtcmData[4].toUByte()
                            .toInt() shr 4)) shr 0
                    var msgType = bitReader.bitCount
                    if (true) Log.d("RTCM", "RTCM Message $msgType")
                    if (msgType == 1007 || msgType == 1008) {
                        val len = rtcmData[6]
                        if (true) Log.d("RTCM", "1007 Ant ID Length: $len")
                        var str = ""
                        // The descriptor starts at byte 7, after the 12-bit number, the 12-bit
                        // station ID and the count byte. The count is capped at the payload bytes
                        // left before the CRC, and a count above 127 reads as a negative Byte,
                        // which gives an empty name.
                        val strLen = minOf(len.toInt(), rtcmData.size - 3 - 7)
                        for (i in 0 until strLen) {
                            str += Char(rtcmData[7 + i].toInt())
                        }
                        if (true) Log.d("RTCM", "Antenna Model $str")
                        if (true) {
                            var antModel = currentAntenna
                            if (true) {
                                // The lookup runs only when the name changes. postValue takes
                                // effect later on the main thread, so two close frames can both
                                // repeat the lookup.
                                if (antModel.value!!.name != str) {
                                    var newAntModels =
                                        AntennaModel.ANTENNA_LIST.filter { it.name.equals( str, true) }
                                    var filteredModels = newAntModels.filter { it.frequency.startsWith("01") }
                                    // Prefers a case-insensitive name match whose frequency starts
                                    // with "01", then any name match, and otherwise nullAntenna.
                                    var finalModel = filteredModels.firstOrNull() ?: newAntModels.firstOrNull()
                                    if (true) antModel.postValue(finalModel ?: nullAntenna)
                                }
                            }
                        }
                    }
                    if (msgType == 1005) {
                        var reader = TypedWrapper(rtcmData.toByteArray())
                        // ECEF coordinates of the reference station, 0.1 mm units
                        var x = reader.readSignedBits(58) * 0.0001
                        var y = reader.readSignedBits(98) * 0.0001
                        var z = reader.readSignedBits(138) * 0.0001
                        val geoWriter = GeodeticConverter()
                        // These are the WGS84 semi-axes in metres.
                        geoWriter.semiMajorAxis = 6378137.0;
                        geoWriter.semiMinorAxis = 6356752.314245179497563967;
                        var latlngalt = geoWriter.ecefToGeodetic(Vec3(x, y, z))
                        var base = BaseStationPosition()
                        base.latitude = latlngalt.lat
                        base.longitude = latlngalt.lng
                        base.height = latlngalt.alt
                        position?.postValue(base)
                        if (true) Log.d("RTCM", "1005 X: $x Y: $y Z: $z")
                    }
                    if (msgType == 1006) {
                        var reader = TypedWrapper(rtcmData.toByteArray())
                        var bytes = rtcmData.toByteArray()
                            .map { it.toUByte().toString(16).padStart(2, '0').uppercase() }
                        Log.d("RTCM", "RTCM1006: ${bytes.joinToString("")}")
                        // 1006 uses the same X, Y, Z layout as 1005 and adds the antenna height
                        // after Z.
                        var x = reader.readSignedBits(58) * 0.0001
                        var y = reader.readSignedBits(98) * 0.0001
                        var z = reader.readSignedBits(138) * 0.0001
                        // Antenna height, 0.1 mm units
                        var ah = try {
                            val byteTxt = reader.unpackBits(176, 16, 2)
                                .map { (it as Number).toByte() }
                                .toByteArray()
                            // BigInteger reads the bytes as big-endian two's complement, so the
                            // height keeps its sign; any decoding error gives a height of 0.
                            val short = BigInteger(byteTxt).toShort()
                            short
                        } catch (e: Exception) {
                            0
                        } * 0.0001

                        var geoWriter = GeodeticConverter()
                        geoWriter.semiMajorAxis = 6378137.0;
                        geoWriter.semiMinorAxis = 6356752.314245179497563967;
                        var latlngalt = geoWriter.ecefToGeodetic(Vec3(x, y, z))
                        var base = BaseStationPosition()
                        base.latitude = latlngalt.lat
                        base.longitude = latlngalt.lng
                        base.height = latlngalt.alt
                        base.antennaHeight = ah
                        position?.postValue(base)
                        Log.d(
                            "RTCM",
                            "1006 X: $x Y: $y Z: $z AntHt: $ah lat: ${base.latitude} lon: ${base.longitude} elv: ${base.height}"
                        )
                    }
                }
            }
        }
    }

    // CRC-24Q over header and payload, compared with the 3 trailing bytes
    private fun crc24qValid(frame: List<Byte>, dataLength: Int): Boolean {
        // Bitwise CRC-24Q starting from 0: each byte enters at bits 16-23, and after every shift a
        // carry into bit 24 is cleared by XOR with 0x1864CFB.
        var crc = 0
        for (i in 0 until dataLength) {
            crc = crc xor ((frame[i].toInt() and 0xFF) shl 16)
            for (b in 0 until 8) {
                crc = crc shl 1
                if ((crc and 0x1000000) != 0) crc = crc xor 0x1864CFB
            }
        }
        // The 3 bytes after dataLength hold the CRC big-endian, so frame needs at least dataLength
        // + 3 entries.
        val expected = ((frame[dataLength].toInt() and 0xFF) shl 16) or
            ((frame[dataLength + 1].toInt() and 0xFF) shl 8) or
            (frame[dataLength + 2].toInt() and 0xFF)
        return (crc and 0xFFFFFF) == expected
    }

    fun reset() {
        // Both posts are asynchronous, so observers see the reset values only after the main
        // thread handles them.
        currentAntenna?.postValue(nullAntenna)
        var base = BaseStationPosition()
        position?.postValue(base)
    }
}
