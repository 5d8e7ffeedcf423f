/*
 * Java callers reach the Kotlin extension functions at the bottom through @JvmStatic wrappers, and
 * those extensions do the actual work. The chainage properties read the default preferences
 * through getDouble. They therefore share its raw-bits encoding with whatever stored them via
 * putDouble.
 */
package app.util

import android.content.SharedPreferences
import android.content.res.Resources
import androidx.preference.PreferenceManager
import np.com.softwel.swmaps.App
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Screen density, rounding and the double-valued preferences. Doubles are stored as the raw bits
 * of the value in a long, under the caller's key.
 */
object DisplayScale {

    /** Display density factor: 1.0 at 160 dpi, 3.0 at 480 dpi. */
    @JvmStatic
    fun scale(): Float = Resources.getSystem().displayMetrics.density

    /** Density-independent pixels to whole screen pixels. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * scale()).roundToInt()

    /** The value rounded to the given number of decimals, e.g. round(1.23456, 3) = 1.235. */
    @JvmStatic
    fun round(value: Double, digits: Int): Double = value.round(digits)

    /**
     * Only meaningful for values written by putDouble. A key stored with putLong(5) would decode
     * as a tiny denormal near 2.5e-323, not 5.0, and a key stored as another type makes getLong
     * throw ClassCastException.
     */
    @JvmStatic
    fun getDouble(prefs: SharedPreferences, key: String, defaultValue: Double): Double =
        prefs.getDouble(key, defaultValue)

    /**
     * Returns the editor so calls can be chained. Nothing is saved until apply or commit is called
     * on it.
     */
    @JvmStatic
    fun putDouble(editor: SharedPreferences.Editor, key: String, value: Double): SharedPreferences.Editor =
        editor.putDouble(key, value)

    /** Stakeout start chainage saved by the layout settings; -1 when none is set. */
    val startChainage: Double
        get() = getDouble(PreferenceManager.getDefaultSharedPreferences(App.appContext), "LAYOUT_START_CH", -1.0)

    /** Stakeout target chainage saved by the layout settings; -1 when none is set. */
    val targetChainage: Double
        get() = getDouble(PreferenceManager.getDefaultSharedPreferences(App.appContext), "LAYOUT_TARGET_CHAINAGE", -1.0)

    /** A receiver setting read over BLE: up to four bytes as an unsigned little-endian number. */
    @JvmStatic
    fun parse(bytes: ByteArray): Int {
        var value = 0
        // Each byte is masked to 0..255 and shifted by 8 times its index, so [0x10, 0x27] gives
        // 0x2710 = 10000. Bytes past the fourth are ignored, and an empty array gives 0.
        for (i in 0 until minOf(bytes.size, 4)) value = value or ((bytes[i].toInt() and 0xFF) shl (8 * i))
        return value
    }
}

/**
 * Scales by 10 to the power of digits, rounds, then scales back. A negative digits value rounds to
 * tens or hundreds, e.g. round(1234.0, -2) = 1200.0.
 */
fun Double.round(digits: Int): Double {
    val factor = 10.0.pow(digits)
    // Fully qualified because only pow and roundToInt are imported. kotlin.math.round rounds
    // halves to even, so 0.125 at two digits gives 12.5, then 12.0, then 0.12.
    return kotlin.math.round(this * factor) / factor
}

/**
 * The default is encoded the same way, so a missing key decodes back to exactly defaultValue.
 */
fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double =
    Double.fromBits(getLong(key, defaultValue.toRawBits()))

fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor =
    putLong(key, value.toRawBits())
