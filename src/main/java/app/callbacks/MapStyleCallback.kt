/*
 * Styles a ready GoogleMap to match the app's day or night setting. Before styling, it posts a
 * runnable built from the activity and the map to the UI thread.
 */
package app.callbacks

import android.content.res.Configuration
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.MapColorScheme
import com.google.android.gms.maps.model.MapStyleOptions
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class MapStyleCallback(
    private val activity: MainActivity
) :OnMapReadyCallback{

    /**
     * Applies the light or dark map style matching the current night mode
     * once the map is ready.
     */
    override fun onMapReady(map: GoogleMap) {
        activity.runOnUiThread(
            androidx.constraintlayout.motion.widget.DispatchRunnable(14,activity,map)
        )
        // Masking uiMode keeps only the night bits. An undefined night mode matches neither
        // branch, so no style or color scheme is set.
        val currentNightMode = activity.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                // The JSON style from a raw resource and the color scheme are set together, so
                // both follow the same mode.
                map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        activity, R.raw.gmap_style
                    )
                )
                map.setMapColorScheme(MapColorScheme.LIGHT)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        activity, R.raw.gmap_style_dark
                    )
                )
                map.setMapColorScheme(MapColorScheme.DARK)
            }
        }
    }
}
