package app.files

import app.callbacks.Prefs
import app.geo.GeoUtils
import np.com.softwel.swmaps.R

object GeoidManager {
    private const val PREF_GEOID_FILE = "pref_geoid_file"

    var geoidModel: GeoidModel = NoGeoidModel()

    /**
     * Runs on first use of the object. If the saved geoid cannot be loaded, the pref is
     * overwritten with "None" so later starts select NoGeoidModel.
     */
    init {
        val prefs = Prefs.prefs
        val savedGeoid = prefs.getString(PREF_GEOID_FILE, Prefs.getResString(R.string.v_none)) ?: Prefs.getResString(R.string.v_none)
        val load = loadGeoid(savedGeoid)
        if (!load) {
            // The saved geoid could not be loaded, so the setting is reset
            val ed = prefs.edit()
            ed.putString(PREF_GEOID_FILE, "None")
            ed.apply()
        }
    }

    /**
     * Null or "None" selects NoGeoidModel and counts as success. A null from GeoUtils leaves the
     * current model in place, while an exception resets it to NoGeoidModel.
     */
    fun loadGeoid(fname: String?): Boolean {
        if (fname == null || fname == "None") {
             geoidModel = NoGeoidModel()
             return true
        }
        try {
            val g = GeoUtils.loadGeoid(fname)
            if (g == null) {
                return false
            }
            geoidModel = g
            return true
        } catch (ex: Exception) {
            geoidModel = NoGeoidModel()
            return false
        }
    }
}
