/*
 * Models one satellite from a GNSS status report: the constructor derives a one-letter
 * constellation code and a possibly renumbered prn from the talker prefix and the reported number.
 * Per-frequency SNR readings are held in a concurrent map. peakSnr reads that map and also deletes
 * stale readings, so getSignalColor, which calls it, changes the map too. satelliteKey,
 * constellationRank and getConstellationIndex all read the remapped constellation and prn, not the
 * raw input.
 */
package app.gnss3

import android.graphics.Color
import androidx.core.content.ContextCompat
import app.context.ProjectHelper
import np.com.softwel.swmaps.R
import java.util.concurrent.ConcurrentHashMap

class GnssSatellite(
    talkerId: String, var prn: Int,
    var elevation: Double, var azimuth: Double) {
    /**
     * Property initializers run before the init block, so this keeps the number as received while
     * prn may be rewritten by assignConstellation.
     */
    var rawPrn: Int = prn
    /**
     * This default stays when no branch matches, e.g. an unknown talker prefix, or GP with number
     * 100.
     */
    var constellation = "G"
    /**
     * Takes the first two characters of the talker id; an id shorter than two characters makes
     * substring throw during construction.
     */
    var talkerPrefix = talkerId.substring(0,2)
    var signals = ConcurrentHashMap<Int, SnrValue>()
    var firstSeenTime = 0L
    var lastSeenTime = 0L
    var timeoutMillis = 5000L

    init {
        assignConstellation(talkerPrefix, prn)
    }
    /**
     * Chooses by talker prefix first, then by number range. Example: GP with 40 becomes S with prn
     * 127 (40 + 87), GP with 305 becomes E with prn 5 (305 % 100), and GP with 195 becomes Q with
     * prn 3 (195 - 192).
     */
    private fun assignConstellation(talkerPrefix: String, satPrn: Int) {
        when (talkerPrefix) {
            "GP" -> {
                when (satPrn) {
                    in 1..32 -> constellation = "G"
                    in 33..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    in 120..150 -> constellation = "S"
                    in 65..96 -> constellation = "R"
                    in 301..336 -> {
                        constellation = "E"
                        prn = satPrn % 100
                    }
                    in 201..235 -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                    in 401..437 -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                    in 193..200 -> {
                        constellation = "Q"
                        prn = satPrn - 192
                    }
                }
            }
            "GN" -> {
                // Same ranges and results as GP; the ranges don't overlap, so their order doesn't
                // change the outcome.
                when (satPrn) {
                    in 1..32 -> constellation = "G"
                    in 33..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    in 120..150 -> constellation = "S"
                    in 65..96 -> constellation = "R"
                    in 301..336 -> {
                        constellation = "E"
                        prn = satPrn % 100
                    }
                    in 201..235 -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                    in 193..200 -> {
                        constellation = "Q"
                        prn = satPrn - 192
                    }
                    in 401..437 -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                }
            }
            "GA" -> {
                // Every number outside 37..64 is taken as E and reduced modulo 100, so both 5 and
                // 305 give prn 5.
                when (satPrn) {
                    in 37..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "E"
                        prn = satPrn % 100
                    }
                }
            }
            "GB" -> {
                // 65..75 maps to S with 87 added (70 gives 157); any other number is B modulo 100.
                // BD and PQ below use the same mapping.
                when (satPrn) {
                    in 65..75 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                }
            }
            "BD" -> {
                when (satPrn) {
                    in 65..75 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                }
            }
            "PQ" -> {
                when (satPrn) {
                    in 65..75 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "B"
                        prn = satPrn % 100
                    }
                }
            }
            "QZ" -> {
                // Numbers outside 55..63 are Q, but only 193..202 are shifted down by 192 (197
                // gives 5); the others keep their value.
                when (satPrn) {
                    in 55..63 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "Q"
                        if (satPrn in 193..202) {
                            prn = satPrn - 192
                        }
                    }
                }
            }
            "GQ" -> {
                when (satPrn) {
                    in 55..63 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "Q"
                        if (satPrn in 193..202) {
                            prn = satPrn - 192
                        }
                    }
                }
            }
            "GL" -> {
                when (satPrn) {
                    in 33..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "R"
                    }
                }
            }
            "GI" -> {
                when (satPrn) {
                    in 33..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "I"
                        prn = satPrn
                    }
                }
            }
            "NC" -> {
                when (satPrn) {
                    in 33..64 -> {
                        constellation = "S"
                        prn = satPrn + 87
                    }
                    else -> {
                        constellation = "I"
                        prn = satPrn
                    }
                }
            }
        }
    }
    // Highest SNR among signals heard in the last 10 seconds; older signals are dropped
    fun peakSnr(): Double {
        val currentTime = System.currentTimeMillis()
        // Iterates over a copied key list, so removing stale entries inside the loop doesn't
        // disturb the iteration.
        val activeFreqs = signals.keys.toList()
        var peak = 0.0
        activeFreqs.forEach { freq ->
            signals[freq]?.let { signal ->
                if (currentTime - signal.timestamp > 10_000) {
                    // A reading more than 10,000 ms older than now is deleted, not just skipped,
                    // so it never counts again.
                    signals.remove(freq)
                } else {
                    peak = maxOf(signals[freq]?.snr ?: 0.0, peak)
                }
            }
        }
        // Stays 0.0 when the map is empty or no reading is fresh.
        return peak
    }
    
    fun satelliteKey(): String {
        // Uses the remapped values, so GP 40 gives "S127"; rawPrn is not part of the key.
        return "$constellation$prn"
    }
    
    
    /**
     * Rank order is G, S, R, then unlisted codes at 3, then E, B, Q, I.
     */
    val constellationRank: Int
        get() = when (constellation) {
            "G" -> 0
            "R" -> 2
            "B" -> 5
            "I" -> 7
            "Q" -> 6
            "E" -> 4
            "S" -> 1
            else -> 3
        }
    
    /**
     * Uses an order separate from constellationRank: G, S, E, B, I, Q, R, with unlisted codes at
     * 7.
     */
    fun getConstellationIndex(): Int {
        return when (constellation) {
            "G" -> 0
            "S" -> 1
            "E" -> 2
            "B" -> 3
            "I" -> 4
            "Q" -> 5
            "R" -> 6
            else -> 7
        }
    }
    var faded = false
    /**
     * Buckets the peak SNR in steps of 10 into five color resources (25 falls in sat30; 40 and
     * above in sat50). The color stays opaque when faded or isDark is set; otherwise its alpha
     * becomes 120 of 255.
     */
    fun getSignalColor(isDark: Boolean = false): Int {
        val ca = peakSnr()
        val csc = when {
            ca < 10 -> ContextCompat.getColor(ProjectHelper.getAppContext(), R.color.sat10)
            ca < 20 -> ContextCompat.getColor(ProjectHelper.getAppContext(), R.color.sat20)
            ca < 30 -> ContextCompat.getColor(ProjectHelper.getAppContext(), R.color.sat30)
            ca < 40 -> ContextCompat.getColor(ProjectHelper.getAppContext(), R.color.sat40)
            else -> ContextCompat.getColor(ProjectHelper.getAppContext(), R.color.sat50)
        }
        val alphaValue = if (faded || isDark) {
            csc
        } else {
            Color.argb(120,
                Color.red(csc),
                Color.green(csc),
                Color.blue(csc))
        }
        return alphaValue
    }
}
