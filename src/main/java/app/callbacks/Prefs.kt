/*
 * Reads settings from the default SharedPreferences. Each stored choice is compared against
 * localized resource strings and mapped to a numeric scale or code, so a value saved under a
 * different locale falls through to the else branch. Resource strings come from getResString,
 * which reads the context held in UnitFormatter.appContextRef. The setters write through the KTX
 * edit block.
 */
package app.callbacks

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.context.ProjectHelper
import app.map4.MapCameraPosition
import app.util.putDouble
import np.com.softwel.swmaps.R
import kotlin.math.roundToInt

object Prefs {

    // Looked up on each use, so it follows the current application context (PreferenceManager caches the instance).
    @JvmStatic
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(ProjectHelper.getAppContext())

    // ── Preference Keys ───────────────────────────────────────────────────────
    val displayPrefKeys   = arrayOf("pref_elevation_unit", "pref_show_elevation", "pref_label_ortho_ht",  "pref_show_point_number", "pref_point_marker_size", "pref_label_size", "pref_dark_mode", "pref_map_graphics_quality")
    val lengthPrefKeys = arrayOf("pref_length_unit", "pref_chainage_interval", "pref_ch_marker_size", "pref_show_chainage")

    /**
     * The resource default is used both when the key is absent and when getString yields null.
     */
    fun getElevationUnit() : String { return prefs.getString("pref_elevation_unit", getResString(R.string.v_meters)) ?: getResString(R.string.v_meters) }

    /**
     * Example: a stored value equal to the v_small text gives 0.70, and an unrecognised value
     * gives 1.00, the same as Large.
     */
    fun getLabelSizeScale() : Float {
        return when (prefs.getString("pref_label_size", getResString(R.string.v_medium))) {
            getResString(R.string.v_very_large)   -> 1.30f               // Very Large
            getResString(R.string.v_large)        -> 1.0f                // Large
            getResString(R.string.v_medium)       -> 0.80f               // Medium
            getResString(R.string.v_small)        -> 0.70f               // Small
            getResString(R.string.v_tiny)         -> 0.50f               // Tiny
            else                -> 1.00f                // Large (fallback)
        }
    }

    fun isLabelOrthoHeight() : Boolean { return prefs.getBoolean("pref_label_ortho_ht", false) }

    fun getLengthUnit() : String { return prefs.getString("pref_length_unit", getResString(R.string.v_meters_kilometers)) ?: getResString(R.string.v_meters_kilometers) }

    /**
     * Ultra gives 4.0, High 3.0, Medium 2.0 and Low 1.5. An unrecognised value gives 3.0.
     */
    fun getGraphicsQualityScale() : Float { return when (prefs.getString("pref_map_graphics_quality", getResString(R.string.v_high))) {
            getResString(R.string.v_ultra) -> 4.0f
            getResString(R.string.v_high) -> 3.0f       //High
            getResString(R.string.v_medium) -> 2.0f     //Medium
            getResString(R.string.v_low)    -> 1.5f     // Low
            else -> 3.0f                                // High (fallback)
        }
    }

    /**
     * Example: High gives 256 × 3.0 = 768, Low gives 384 and Ultra gives 1024.
     */
    fun getTileSize() : Int { return (256 * getGraphicsQualityScale()).roundToInt() }

    /**
     * Lower codes mean stricter fixes: RTK fix 1, PPP 2, RTK float 3, DGPS 4, single 5. Only the
     * else branch yields 6.
     */
    fun getMinFixQuality() : Int {
        val fix = when (prefs.getString("pref_min_fix_quality", getResString(R.string.v_fix_single))) {
            getResString(R.string.v_fix_rtk_fix)   -> 1
            getResString(R.string.v_fix_ppp) -> 2
            getResString(R.string.v_fix_rtk_float)   -> 3
            getResString(R.string.v_fix_dgps)   -> 4
            getResString(R.string.v_fix_single)    -> 5
            else                                                        -> 6
        }
        // Unknown stored value: reset the preference to single fix
        if (fix > 5) {
            // Writes the default back so later reads match a known value directly.
            prefs.edit {
                putString("pref_min_fix_quality", getResString(R.string.v_fix_single))
            }
            return 5
        }
        return fix
    }

    /**
     * The size factor is multiplied by 0.75. Example: Medium gives 0.75, Very Large 1.5, and Tiny
     * or an unrecognised value 0.375.
     */
    fun getPointMarkerScale() : Float {
        return when (prefs.getString("pref_point_marker_size", getResString(R.string.v_medium))) {
            getResString(R.string.v_very_large)   -> 2.0f               // Very Large
            getResString(R.string.v_large)        -> 1.5f               // Large
            getResString(R.string.v_medium)       -> 1.0f               // Medium
            getResString(R.string.v_small)        -> 0.75f              // Small
            getResString(R.string.v_tiny)                -> 0.5f                // Tiny
            else                -> 0.5f               // fallback
        } * 0.75f // Scaling down
    }

    /**
     * Returns "" when the weak context reference has been cleared.
     */
    fun getResString(i: Int): String {
        return (UnitFormatter.appContextRef.get())?.getString(i) ?: ""
    }

    /**
     * Latitude and longitude go through the putDouble extension, while zoom and bearing are stored
     * as floats. The KTX edit block applies the change asynchronously.
     */
    fun saveMapPosition(value: MapCameraPosition) {
        prefs.edit {
            val pos = value.target
            putDouble("map_lat", pos.latitude)
            putDouble("map_lon", pos.longitude)
            putFloat("map_zoom", value.zoom)
            putFloat("map_bearing", value.bearing)
        }
    }

}
