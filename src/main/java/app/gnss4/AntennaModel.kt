/*
 * Loads antenna entries from the bundled antennas.csv asset into one shared list the first time
 * the companion is used. Each entry has value equality over its name, frequency and its n, e and u
 * values, so matching entries compare and hash alike; RtcmParser searches this list by name.
 */
package app.gnss4

import np.com.softwel.swmaps.App
import java.io.BufferedReader
import java.io.InputStreamReader

class AntennaModel(val name: String, val n: Double, val e: Double, val u: Double, val frequency: String) {

    companion object {
        val ANTENNA_LIST = ArrayList<AntennaModel>()
        /**
         * Runs once, on first access to the companion, and needs App.appContext ready; a line with
         * fewer than five fields or a non-numeric value throws and fails the whole initialisation.
         */
        init {
            // Each line: name,frequency,n,e,u
            var scanner = InputStreamReader(App.appContext.assets.open("antennas.csv"))
            var reader = BufferedReader(scanner)
            while(true){
                var line = reader.readLine() ?: break
                var vals = line.split(",")
                var name = vals[0]
                var freq = vals[1]
                // The columns give frequency before n, e and u, while the constructor takes
                // frequency last.
                var n = vals[2].toDouble()
                var e = vals[3].toDouble()
                var u = vals[4].toDouble()
                ANTENNA_LIST.add(AntennaModel(name, n, e, u, freq))
            }
            reader.close()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AntennaModel) return false

        if (name != other.name) return false
        if (frequency != other.frequency) return false
        // Uses compareTo rather than != so that NaN equals NaN and 0.0 differs from -0.0, which
        // matches the bit-based hashCode below.
        if (n.compareTo(other.n) != 0) return false
        if (e.compareTo(other.e) != 0) return false
        if (u.compareTo(other.u) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + frequency.hashCode()
        var temp = java.lang.Double.doubleToLongBits(n)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(e)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(u)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        return result
    }

    override fun toString(): String {
        return "AntennaModel(name=$name, frequency=$frequency, n=$n, e=$e, u=$u)"
    }

}
