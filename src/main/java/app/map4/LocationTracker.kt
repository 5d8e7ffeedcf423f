/*
 * Places the map marker for the device's own position and moves the camera to it. The constructor
 * registers the tracker as a location listener. Each fix then arrives in onLocationChanged, which
 * hands it to a task on the activity's lifecycle scope. update reads lastFix to place the marker
 * and move the camera, and it limits how often this happens by time and by compass change.
 * addMarker creates the marker when it is first needed, and again if changing the existing one
 * throws.
 */
package app.map4

import androidx.lifecycle.lifecycleScope
import app.context.ProjectHelper
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.sync.TaskCoroutine
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MainActivity
import tracking.TrackRecorder
import kotlin.math.abs

/**
 * Keeps the my-location marker in sync with location updates and, when allowed, moves the camera.
 */
class LocationTracker(val mapModel: MapViewModel) : LocationListener2 {
    var marker: Marker? = null
    var accuracyCircle: Circle? = null
    var icon: BitmapDescriptor? = null
    /** Colour of the fix type [icon] was drawn in. */
    var markerColor = 0
    private var mode = 0
    var lastFix:GnssFix? = null
    /**
     * Time in ms of the last update that moved the camera. It starts at 0, so the first unforced
     * update passes the time check.
     */
    private var lastUpdate = 0L
    /**
     * Compass bearing at that same update. The next unforced call measures its change against this
     * value.
     */
    private var lastBearing = 0.0
    /**
     * Registration happens at construction, so no other call is needed before fixes arrive.
     */
    init {
        LocationManager2.addLocationListener(this)
    }

    /**
     * Centres the marker on the fix with a high z-index and rotates it to the fix bearing. The tag
     * lets click and drag code recognise it. If googleMap is null, marker stays null.
     */
    private fun addMarker(point: GnssFix){
        MarkerOptions().apply {
            this.position(point.latLng)
            this.anchor(0.5F,0.5F)
            this.icon(icon)
            this.zIndex(90003f)
            this.flat(true)
            this.rotation(point.bearing.toFloat())
            marker = mapModel.googleMap?.addMarker(this)
            marker?.tag = "MY_LOCATION"
        }
    }
    fun update(force : Boolean) {
        // Unforced updates run at most every 100 ms, and only once compassBearing has moved 1.0
        // or more. For example, 10.2 after 9.5 is skipped, while 10.6 is taken.
        if (force || (System.currentTimeMillis() - lastUpdate >= 100 && !(abs(LocationManager2.compassBearing - lastBearing) < (1.0)))) {
            val context = App.appContext
            // The marker and camera move only when TRACK_MOVE_MAP is off or no track is recording.
            // The preference defaults to true, so by default they stay put while recording.
            if (!ProjectHelper.getPreferences().getBoolean("TRACK_MOVE_MAP", true) || !TrackRecorder.recording) {
                // Without a fix nothing happens and lastUpdate is not advanced, so the next call
                // tries again.
                lastFix?.let {
                    val lng = it.latLng
                    updateMarkerPosition(it,LocationManager2.compassBearing)
                    // With auto-rotate on, the camera turns to the compass bearing. Otherwise it
                    // faces north (0).
                    val bearing = if (mapModel.autoRotate.value==true) LocationManager2.compassBearing.toFloat() else 0F
                    mapModel.getActiveCameraHelper()?.moveTo(lng,1f,bearing)
                    lastUpdate = System.currentTimeMillis()
                    lastBearing = LocationManager2.compassBearing
                }
            }
        }
    }

    /**
     * A non-null rotation wins. Otherwise a fix with speed below 5.0 uses its compassBearing, and
     * a faster one uses its travel bearing; for example, speed 3.2 uses compassBearing. With no
     * marker, or if changing it throws, a new marker is added.
     */
    fun updateMarkerPosition(fix: GnssFix, rotation: Double?){
        marker?.let {
            try {
                it.position = fix.latLng
                it.rotation = (rotation?:  if (fix.speed < 5.0) {
                    fix.compassBearing}else{
                    fix .bearing
                }).toFloat()
                marker?.setIcon(icon)
            } catch (_: Exception) {
                marker?.remove()
                addMarker(fix)
            }
        }?: addMarker(fix)
    }

    override fun onLocationChanged(location: GnssFix) {
        // If the activity reference has been cleared, the fix is dropped.
        val activity = mapModel.activityRef.get() as MainActivity? ?: return
        // The task runs on the activity's lifecycle scope and is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch { TaskCoroutine(5, location, this@LocationTracker).run() }
    }

    override fun needsBackgroundUpdates(): Boolean {
        return false
    }
}
