/*
 * Turns a raw GNSS byte stream into one shared GnssFix and reports it to a listener. processData
 * scans each buffer twice. The first pass collects '#'-framed records ending in an eight-hex-digit
 * field and passes SLANTSTATUSA and SLANTAPA bodies to unicoreBuffer. The second pass collects
 * '$'-framed NMEA sentences for parseNmea, which checks the checksum and shape and then dispatches
 * GGA, GSA, RMC, GSV and GST to their parsers. The fix and both accumulators are fields, so a
 * sentence split across two buffers is joined up across calls. After each GGA, buildGga rebuilds
 * an outgoing GGA sentence from the updated fix.
 */
package app.gnss3

import android.location.Location
import android.util.Log
import app.files.GeoidManager
import app.gnss.AppUtils
import app.gnss.GnssFix
import app.gnss.GnssLocationSource
import app.gnss.GnssManager
import app.gnss.LocationManager2
import app.gnss.LocationSource
import app.map.MultiRoleHandler
import np.com.softwel.swmaps.App
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.math.floor
import kotlin.math.min

/**
 * source is copied onto the fix on every processData and parseNmea call. listener receives
 * position updates from parseGga and refresh, and satellite/SNR updates from parseGsv and refresh.
 */
class NmeaParser(var source: LocationSource, val listener: GnssFixListener) {
    /**
     * Every parser writes into this one mutable fix. refresh swaps in a fresh instance, so callers
     * should not cache the old reference.
     */
    var fix = GnssFix(source)

    /**
     * Once a GPGSA or GNGSA sentence (after the talker remapping in parseGsa) has supplied DOP
     * values, GSA sentences from other constellations stop overwriting them.
     */
    var dopFromGnss = false
    var sentenceSeen = false

    /**
     * Holds the characters received since the last '$' and is cleared at every CR or LF.
     */
    var dollarBuffer = ""
    /**
     * Holds the last sentence built by buildGga, framed as "$...*HH\r\n". It is left empty when
     * buildGga finds no position at all.
     */
    var ggaSentence = ""

    /**
     * Its target is used as the string accumulator for '#' records. It must start as a String
     * because processData casts it without checking.
     */
    val unicoreBuffer = MultiRoleHandler(14).apply {
        target = ""
    }

    companion object {
        @JvmStatic
        fun checksum(s: String): String {
            return try {
                var ck = 0
                var start = if (s.startsWith("$")) 1 else 0
                for (i in start until s.length) {
                    val c = s[i]
                    ck = ck xor c.code
                }
                ck.toString(16).uppercase(Locale.US).padStart(2, '0')
            } catch (e: java.lang.Exception) {
                return "00"
            }
        }

        @JvmStatic
        fun buildGga(parser: NmeaParser) {
            try {
                // عمل برای گرفتن زمان واقعی دستگاه
                val sdf = SimpleDateFormat("HHmmss", Locale.US)
                // The time field comes from the device clock in UTC, not from the receiver's fix
                // time.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val utcTime = sdf.format(Date(System.currentTimeMillis()))

                // گرفتن مختصات از فیکس فعلی
                var currentLatitude = parser.fix.latitude
                var currentLongitude = parser.fix.longitude
                var altitude = parser.fix.mslHeight

                // The field is cleared first, so the early return below leaves no stale sentence
                // behind.
                parser.ggaSentence = ""

                // در صورت نبود مختصات، از آخرین موقعیت معلوم استفاده می‌شود
                if (currentLatitude == 0.0 && currentLongitude == 0.0) {
                    val location = LocationManager2.getLastLocation()
                    if (location != null) {
                        currentLatitude = location.latitude
                        currentLongitude = location.longitude
                        altitude = location.mslHeight
                    } else {
                        var loc: Location? = null
                        try {
                            if (GnssLocationSource.activeProvider == null) {
                                // The provider is chosen lazily and stored in the shared static
                                // field for later calls.
                                GnssLocationSource.activeProvider = GnssLocationSource.pickProvider()
                            }
                            val provider = GnssLocationSource.activeProvider
                            if (provider != null) {
                                loc = GnssLocationSource.locationManager.getLastKnownLocation(provider)
                            }
                        } catch (ex: SecurityException) {
                            ex.printStackTrace()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        if (loc == null) return
                        currentLatitude = loc.latitude
                        currentLongitude = loc.longitude
                        altitude = loc.altitude
                    }
                }

                val fix = parser.fix
                val latitude = Math.abs(currentLatitude)
                val longitude = Math.abs(currentLongitude)

                // Converts decimal degrees to NMEA degrees plus minutes. For example, latitude
                // 27.7172 gives 27 and 60 × 0.7172 = 43.032, which becomes "2743.0320". Longitude
                // 85.324 gives "085" plus "19.4400", which becomes "08519.4400".
                val latDegrees = floor(latitude).toInt()
                val lonDegrees = floor(longitude).toInt()

                val df = DecimalFormatSymbols(Locale.US)
                val latMinutes  = DecimalFormat("00.0000", df).format(60.0 * (latitude - latDegrees))
                val lonMinutes  = DecimalFormat("00.0000", df).format(60.0 * (longitude - lonDegrees))
                val latDegreesF = DecimalFormat("00", df).format(latDegrees)
                val latString   = latDegreesF + latMinutes
                val lonDegreesF = DecimalFormat("000", df).format(lonDegrees)
                val lonString   = lonDegreesF + lonMinutes

                val latSign = if (currentLatitude > 0) "N" else "S"
                val lonSign = if (currentLongitude > 0) "E" else "W"

                val altStr = DecimalFormat("0.0", df).format(altitude)

                // A quality code of 0 is sent as 1, so the outgoing sentence never reports quality
                // 0.
                val fixType = if (fix.fixType.code == 0) 1 else fix.fixType.code
                val sats = Math.max(fix.satellitesInUse, 0)

                var hdop = fix.hdop
                // HDOP values of 0 or above 99 are replaced with 1.0. This includes the 999.0 that
                // parseGsa stores when its field is unparsable.
                if (hdop == 0.0 || hdop > 99) hdop = 1.0

                // parseGga sets altitude to mslHeight plus GGA field 11, so this subtraction
                // reproduces the incoming separation value.
                val geoidStr = DecimalFormat("0.0", df).format(fix.altitude - fix.mslHeight)

                // parseGga stores -1.0 when the age field is empty. That value is sent as 0, while
                // real ages keep their Double form, for example "2.0".
                val diffAge = when {
                    fix.diffAge < 0 -> 0
                    else -> fix.diffAge
                }

                val diffSource = fix.diffStationId.takeIf { it.isNotBlank() } ?: "0000"

                // The body leaves out the leading '$' and the checksum, because checksum must
                // cover exactly these characters.
                val data = "GPGGA," +
                        utcTime + "," +
                        latString + "," + latSign + "," +
                        lonString + "," + lonSign + "," +
                        fixType + "," +
                        sats + "," +
                        hdop + "," +
                        altStr + ",M," +
                        geoidStr + ",M," +
                        diffAge + "," +
                        diffSource

                parser.ggaSentence = "$" + data + "*" + checksum(data) + "\r\n"
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Replaces the fix with an empty one and pushes it to both callbacks. The true flag sets this
     * call apart from parseGga's false.
     */
    fun refresh() {
        fix = GnssFix(source)
        try {
            listener.onFixUpdated(fix, true)
            listener.onSnrReceived(fix)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun processData(buffer: ByteArray) {
        for (bt in buffer) {
            when (val c = bt.toInt().toChar()) {
                '\n', '\r' -> {
                    // A '#' always resets the accumulator, so a match here is at index 0. A line
                    // without '#' is simply dropped.
                    val i = (unicoreBuffer.target as String).indexOf("#")
                    if (i >= 0) {
                        var subString = (unicoreBuffer.target as String).substring(i)
                        // The '*' must sit nine characters from the end, followed by exactly eight
                        // characters. For example, "#X;1*ABCDEF01" has length 13 and '*' at index
                        // 4. Only the form of that field is checked here.
                        if (subString.indexOf('*') == subString.length - 9) {
                            subString = subString.replace("\r", "").replace("\n", "") + "\r\n"
                            Log.d("UNICORE", subString)
                            if (Pattern.compile("#([^*#]*)\\*([0-9A-Fa-f]{8})?\r\n").matcher(subString).matches()) {
                                // The header is the part before the first ';' and the body the
                                // part after it. A missing ';' makes index 1 throw, which the
                                // catch below absorbs. After splitting on ',' and '*', the body's
                                // last element still carries the hex field and CRLF.
                                val stringsSemiColon = subString.split(";").toTypedArray()
                                val stringsHeader = stringsSemiColon[0].split("[,*]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                try {
                                    val stringsBody = stringsSemiColon[1].split("[,*]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    when {
                                        stringsHeader[0].endsWith("SLANTSTATUSA") -> unicoreBuffer.parseStatusRecord(stringsBody)
                                        stringsHeader[0].endsWith("SLANTAPA")     -> unicoreBuffer.parseApRecord(stringsBody)
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    }
                    // The accumulator is cleared at every CR and at every LF, so a CRLF pair
                    // clears it twice without harm.
                    unicoreBuffer.target = ""
                }
                '#' -> {
                    // A new '#' discards any unfinished record.
                    unicoreBuffer.target = ""
                    unicoreBuffer.target = "" + c
                }
                else -> unicoreBuffer.target = (unicoreBuffer.target as String) + c
            }
        }
        // The second pass reads the same bytes independently, so one buffer can feed both record
        // types.
        fix.source = source
        for (bt in buffer) {
            when (val c = bt.toInt().toChar()) {
                '\n', '\r' -> {
                    val i = dollarBuffer.indexOf("$")
                    if (i >= 0) {
                        val subString = dollarBuffer.substring(i)
                        // A completed sentence needs '*' third from the end, followed by two
                        // checksum characters, as in "...*47". The CR/LF is already excluded here,
                        // and parseNmea adds it back.
                        if (subString.indexOf('*') == subString.length - 3) {
                            parseNmea(subString)
                        }
                    }
                    dollarBuffer = ""
                }
                '$' -> {
                    dollarBuffer = ""
                    dollarBuffer += c
                }
                else -> dollarBuffer += c
            }
        }
    }

    /**
     * Fields are indexed after splitting on ',' and '*': 2–5 position, 6 quality, 7, 9 height, 11
     * separation, 13 differential age, 14 station id. A short sentence throws part-way through.
     * That throw is caught in parseNmea, and the fields already written keep their new values.
     */
    fun parseGga(subStrings: Array<String>) {
        var fixType = 0
        try {
            fixType = subStrings[6].toInt()
        } catch (ignored: Exception) {}
        fix.fixType = AppUtils.fromCode(fixType)

        val latitude     = subStrings[2]
        val latDirection = subStrings[3]
        fix.latitude = if (latitude != "" && latDirection != "") {
            val deg = latitude.toDoubleOrNull() ?: 0.0
            // Converts ddmm.mmmm to decimal degrees. For example, 2743.0320 / 100 = 27.43032. Its
            // integer part is 27, and 0.43032 / 0.6 = 0.7172, giving 27.7172. Direction "S"
            // negates the result.
            val lat = deg / 100
            val latFloor = floor(lat)
            val cLat = latFloor + (lat - latFloor) / 0.6
            if (latDirection == "S") cLat * -1 else cLat
        } else 0.0

        val longitude     = subStrings[4]
        val lonDirection  = subStrings[5]
        fix.longitude = if (longitude != "" && lonDirection != "") {
            val deg = (longitude.toDoubleOrNull() ?: 0.0) / 100
            val lonFloor = floor(deg)
            val cLon = lonFloor + (deg - lonFloor) / 0.6
            if (lonDirection == "W") cLon * -1 else cLon
        } else 0.0

        fix.sequence = subStrings[7].toIntOrNull() ?: 0
        fix.mslHeight = subStrings[9].toDoubleOrNull() ?: 0.0
        fix.altitude = fix.mslHeight + (subStrings[11].toDoubleOrNull() ?: 0.0)

        val geoidManager = GeoidManager
        fix.undulation = geoidManager.geoidModel.toOrthometric(fix.latitude, fix.longitude, fix.altitude)
        // An empty age becomes the sentinel -1.0, which buildGga sends as 0.
        fix.diffAge = subStrings[13].toDoubleOrNull() ?: -1.0
        fix.diffStationId = subStrings[14]

        // An invalid fix zeroes the position. buildGga therefore falls back to a last-known
        // location.
        if (fix.fixType == FixType.Invalid) {
            fix.latitude = 0.0
            fix.longitude = 0.0
            fix.mslHeight = 0.0
            fix.speed = 0.0
        }

        // تشخیص وضعیت PPP از شناسه ایستگاه تصحیح
        if (GnssManager.isPrimaryConnected()) {
            val model = GnssManager.instrumentModel.value
            if (model != null && model.instrumentName == "SW Maps GNSS") {
                when (fix.diffStationId.toIntOrNull() ?: 0) {
                    9901 -> fix.fixType = FixType.PPP_GAL
                    9934, 9935, 9936, 9939 -> fix.fixType = FixType.PPP_QZSS
                    9959, 9960, 9961 -> fix.fixType = FixType.PPP_BDS
                }
            }
        }

        // buildGga runs after every fix field is set, so the outgoing sentence reflects this GGA,
        // including any PPP override.
        buildGga(this)
        // Listeners are notified only while the fix timestamp, which parseRmc sets, stays below
        // App.timestampLimit.
        if (fix.timestamp < App.timestampLimit) {
            listener.onFixUpdated(fix, false)
        }
    }

    /**
     * Everything runs under the satellites lock. Fields 3..14 list the PRNs used in the solution.
     * A 20-element split includes field 18 as the system id, which turns a GNGSA talker into a
     * per-constellation one.
     */
    fun parseGsa(subStrings: Array<String>) {
        synchronized(fix.satellites) {
            sentenceSeen = true
            val timeNow = System.currentTimeMillis()
            try {
                val glonassChan = when (subStrings.size) {
                    20 -> subStrings[18].toIntOrNull() ?: 0
                    else -> 0
                }
                var talker = subStrings[0].replace("$", "")
                if (talker == "GNGSA") {
                    talker = when (glonassChan) {
                        0, 1 -> "GPGSA"
                        2    -> "GLGSA"
                        3    -> "GAGSA"
                        4    -> "GBGSA"
                        5    -> "GQGSA"
                        else -> "GNGSA"
                    }
                }
                // Each PRN becomes a constellation letter plus a number. For example, GP PRN 40
                // becomes "S127", 195 becomes "Q3", and 305 becomes "E5". Because 193..200 is
                // tested first, PRN 200 becomes "Q8" rather than a B entry.
                for (i in 3..14) {
                    var prn = subStrings[i].toIntOrNull() ?: continue
                    val satList = ConcurrentHashMap<String, GnssSatellite>()
                    val constellation = when {
                        talker.substring(0, 2) == "GA" -> {
                            when (prn) {
                                in 37..64 -> { prn += 87; "S" }
                                else      -> { prn %= 100; "E" }
                            }
                        }
                        talker.substring(0, 2) == "GL" -> {
                            when (prn) {
                                in 33..64 -> { prn += 87; "S" }
                                else      -> "R"
                            }
                        }
                        talker.substring(0, 2) == "GB"
                                || talker.substring(0, 2) == "BD"
                                || talker.substring(0, 2) == "PQ" -> {
                            when (prn) {
                                in 65..75 -> { prn += 87; "S" }
                                else      -> { prn %= 100; "B" }
                            }
                        }
                        talker.substring(0, 2) == "GQ" || talker.substring(0, 2) == "QZ" -> {
                            when {
                                prn in 55..63   -> { prn += 87; "S" }
                                prn in 193..202 -> { prn -= 192; "Q" }
                                else            -> "Q"
                            }
                        }
                        talker.substring(0, 2) == "GI" || talker.substring(0, 2) == "NC" -> {
                            when (prn) {
                                in 33..64 -> { prn += 87; "S" }
                                else      -> "I"
                            }
                        }
                        talker.substring(0, 2) == "GN" || talker.substring(0, 2) == "GP" -> {
                            when {
                                prn in 33..64   -> { prn += 87; "S" }
                                prn in 120..150 -> "S"
                                prn in 193..200 -> { prn -= 192; "Q" }
                                prn in 200..235 -> { prn %= 100; "B" }
                                prn in 401..437 -> { prn %= 100; "B" }
                                prn in 301..336 -> { prn %= 100; "E" }
                                prn in 65..96   -> "R"
                                else            -> "G"
                            }
                        }
                        else -> "G"
                    }
                    // Only satellites that GSV has already added are flagged, and unknown keys are
                    // skipped by the safe call. The time is refreshed on every GSA that lists the
                    // satellite.
                    fix.satellites[constellation + prn]?.faded = true
                    fix.satellites[constellation + prn]?.firstSeenTime = timeNow
                }
                // GPS/GN DOP always wins. Other talkers write DOP only until a GPS/GN sentence has
                // been seen.
                if (talker == "GPGSA" || talker == "GNGSA") {
                    fix.pdop = subStrings[15].toDoubleOrNull() ?: 999.0
                    fix.hdop = subStrings[16].toDoubleOrNull() ?: 999.0
                    fix.vdop = subStrings[17].toDoubleOrNull() ?: 999.0
                    dopFromGnss = true
                } else if (!dopFromGnss) {
                    fix.pdop = subStrings[15].toDoubleOrNull() ?: 999.0
                    fix.hdop = subStrings[16].toDoubleOrNull() ?: 999.0
                    fix.vdop = subStrings[17].toDoubleOrNull() ?: 999.0
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            // Flags last set more than 10 s ago are cleared. A satellite that drops out of GSA
            // therefore stops being marked after about that time.
            val agedList = fix.satellites.filter { it.value.faded && (it.value.firstSeenTime < timeNow - 10000) }
            agedList.forEach {
                it.value.faded = false
            }
        }
    }

    /**
     * Groups of four fields (PRN, elevation, azimuth, SNR) start at index 4. A split of 4n+5
     * elements has no signal id, while 4n+6 has one just before the checksum. Both give cnt = n.
     * For example, 22 elements gives cnt 4 and a signal id at index 20.
     */
    fun parseGsv(subStrings: Array<String>) {
        val talker = subStrings[0].replace("$", "")
        val msgCount = subStrings[1].toInt()
        val msgNum = subStrings[2].toInt()
        val cnt = (subStrings.size - 5) / 4
        // The value stays -1 when the signal-id field is absent or empty, and becomes 0 when it is
        // present but unparsable.
        var systemId = -1
        if (subStrings.size == cnt * 4 + 6) {
            if (subStrings[subStrings.size - 2] != "") {
                systemId = 0
                try {
                    systemId = subStrings[subStrings.size - 2].toInt()
                } catch (ignored: Exception) { }
            }
        }
        val timeNow = System.currentTimeMillis()
        for (i in 0 until cnt) {
            // A group with any empty field is skipped, so a satellite with no SNR is neither added
            // nor refreshed.
            if (subStrings[i * 4 + 4].isEmpty() || subStrings[i * 4 + 5].isEmpty() || subStrings[i * 4 + 6].isEmpty() || subStrings[i * 4 + 7].isEmpty())
                continue
            // A non-numeric value throws here and abandons the remaining groups. parseNmea catches
            // it.
            val prn = subStrings[i * 4 + 4].toInt()
            val elevation = subStrings[i * 4 + 5].toDouble()
            val azimuth = subStrings[i * 4 + 6].toDouble()
            val snr = subStrings[i * 4 + 7].toDouble()
            val ns = GnssSatellite(talker, prn, elevation, azimuth)
            ns.lastSeenTime = timeNow
            synchronized(fix.satellites) {
                if (fix.satellites[ns.satelliteKey()] != null) {
                    fix.satellites[ns.satelliteKey()]?.apply {
                        synchronized(signals) {
                            signals[systemId] = SnrValue(snr, timeNow)
                        }
                        // Keeps the smallest gap seen between two sightings of the satellite
                        // before lastSeenTime moves forward.
                        timeoutMillis = min(timeNow - lastSeenTime, timeoutMillis)
                        lastSeenTime = timeNow
                        this.elevation = elevation
                        this.azimuth = azimuth
                    }
                } else {
                    ns.signals[systemId] = SnrValue(snr, timeNow)
                    ns.lastSeenTime = timeNow
                    fix.satellites[ns.satelliteKey()] = ns
                }
            }
        }
        // After the last message of a GSV series, satellites not seen for over 5 s are removed and
        // then the listener is notified, all under the same lock.
        if (msgNum == msgCount) {
            synchronized(fix.satellites) {
                val agedList = fix.satellites.filter { (it.value.lastSeenTime < timeNow - 5000) }
                agedList.forEach {
                    fix.satellites.remove(it.key)
                }
                if (fix.timestamp < App.timestampLimit) {
                    listener.onSnrReceived(fix)
                }
            }
        }
    }

    fun parseNmea(nmea: String) {
        fix.source = source
        // بررسی checksum برای منابع غیر از GNSS داخلی
        if (source != LocationSource.InternalGnss) {
            var valid = true
            try {
                // The checksum covers the characters between '$' and '*', as in checksum(). Hex
                // that is missing or malformed throws inside toInt(16) and is treated as invalid.
                val sa = nmea.split("\\*".toRegex()).toTypedArray()
                if (sa.size < 2) { valid = false }
                else {
                    val s  = sa[0].trim()
                    val sn = sa[1].trim()
                    var ck = 0
                    var s2 = if (s.startsWith("\$")) 1 else 0
                    for (i in s2 until s.length) {
                        val c = s[i]
                        ck = (ck xor c.code)
                    }
                    valid = ck == sn.toInt(16)
                }
            } catch (ce : java.lang.Exception) {
                Log.w("NMEA", "Checksum Error: $nmea")
                valid = false
            }
            if (!valid) Log.w("NMEA", "Checksum Invalid")
            if (!valid) { return }
        }
        val nmeaSentence = (nmea.replace("\r", "").replace("\n", "")) + "\r\n"
        // The pattern requires two uppercase hex digits, allows no '$' or '*' inside the body, and
        // requires CRLF at the end. sentencePattern is set during construction, before any call
        // reaches here.
        if (sentencePattern?.matcher(nmeaSentence)?.matches() != true) return
        // Element 0 is the talker and type, for example "$GPGGA". The last element is the checksum
        // plus CRLF.
        val subStrings = nmeaSentence.split("[,*]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        try {
            when {
                subStrings[0].endsWith("GGA") -> parseGga(subStrings)
                subStrings[0].endsWith("GSA") -> parseGsa(subStrings)
                subStrings[0].endsWith("RMC") -> parseRmc(subStrings)
                subStrings[0].endsWith("GSV") -> parseGsv(subStrings)
                // GST fields 6, 7 and 8 hold the latitude, longitude and altitude error estimates.
                // If a later field fails to parse, the earlier ones keep their new values.
                subStrings[0].endsWith("GST") -> {
                    try {
                        fix.latitudeError = subStrings[6].toDouble()
                        fix.longitudeError = subStrings[7].toDouble()
                        fix.elevationError = subStrings[8].toDouble()
                    } catch (ex2: Exception) {
                        // ignore
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val sentencePattern: Pattern = Pattern.compile("\\$([^*$]*)\\*([0-9A-F][0-9A-F])?\r\n")

    /**
     * Fields 1 time, 7 speed in knots, 8 course and 9 date (ddMMyy). When the date or time is
     * blank, nothing is updated, including speed and bearing.
     */
    fun parseRmc(subStrings: Array<String>) {
        val time = subStrings[1]
        val date = subStrings[9]
        if (date.isBlank() || time.isBlank()) return
        // An empty course is stored as the sentinel bearing -1.0.
        val angle = subStrings[8].toDoubleOrNull() ?: -1.0
        val knots = subStrings[7].toDoubleOrNull() ?: 0.0
        fix.bearing = angle
        // Converts knots to metres per second. For example, 10 kn gives about 5.144 m/s.
        fix.speed = knots * 0.51444444
        var cTime = time
        // The time is padded to ten characters so that it matches the ".SSS" pattern. For example,
        // "123519.5" becomes "123519.500" and "123519" becomes "123519.000".
        if (time.contains(".")) {
            if (cTime.length < 10) {
                do {
                    cTime = "${cTime}0"
                } while (cTime.length < 10)
            }
        } else {
            cTime += ".000"
        }
        val format = when {
            cTime.contains(".") -> "ddMMyyHHmmss.SSS"
            else -> "ddMMyyHHmmss"
        }
        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            // Date and time are parsed together as UTC. A parse failure leaves the previous
            // timestamp unchanged, and a null result stores 0.
            fix.timestamp = sdf.parse("$date$cTime")?.time ?: 0L
        } catch (ex: ParseException) {
            ex.printStackTrace()
        }
    }
}
