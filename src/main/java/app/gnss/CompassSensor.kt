/*
 * Keeps the latest accelerometer and magnetometer vectors and, once each has reported at least
 * once, turns every new reading into a bearing for the observers. The manager and both sensors are
 * looked up once and stay null on devices without them.
 */
package app.gnss

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import np.com.softwel.swmaps.App

/**
 * Compass: turns the accelerometer and magnetometer readings into a bearing
 * and passes it to the registered observers. Registration with the sensor manager is done by
 * LocationManager2 and MainActivity.
 */
object CompassSensor : SensorEventListener {
    val sensorManager: SensorManager? =
        App.appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val magnetometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    val listeners = ArrayList<LocationObserver>()

    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false

    fun addBearingListener(observer: LocationObserver) {
        synchronized(listeners) {
            // Adding the same observer twice is ignored.
            if (!listeners.contains(observer)) listeners.add(observer)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravity, 0, 3)
                hasGravity = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                hasGeomagnetic = true
            }
            else -> return
        }
        if (!hasGravity || !hasGeomagnetic) return
        val rotation = FloatArray(9)
        // getRotationMatrix returns false when the two vectors give no usable matrix, and that
        // reading is dropped.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotation, orientation)
        // orientation[0] is the azimuth in radians from -π to π. Adding 360 and then taking % 360
        // maps it to 0–360, so -90° gives 270°.
        val bearing = (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0
        synchronized(listeners) {
            // A copy is iterated so an observer may add listeners from its callback. An observer
            // that throws is logged and the others are still told.
            for (l in ArrayList(listeners)) {
                try {
                    l.onBearingChanged(bearing)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
