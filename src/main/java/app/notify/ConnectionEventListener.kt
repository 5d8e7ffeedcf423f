/*
 * Passes stream events from a receiver or correction connection to the GNSS connection service.
 * Status counts go into the service field chosen by kind before the notification is redrawn.
 * Disconnects and errors both leave the decision to stop to stopIfIdle.
 */
package app.notify

import app.gnss2.NmeaOutput
import app.tilt.CorrectionInfo
import app.tilt.SlantListener
import app.tilt.TiltStatus
import np.com.softwel.swmaps.gnss.services.GnssConnectionService

/**
 * Keeps the GNSS service notification current. Kind 0 listens to the correction (NTRIP) stream,
 * kind 1 to the receiver: the data rate goes into the notification, and a stream that ends lets
 * the service stop once nothing is connected.
 */
class ConnectionEventListener(private val service: GnssConnectionService, private val kind: Int) : SlantListener {

    override fun onStatus(count: Int, time: Long) {
        // Any kind other than 0 writes gnssRate. The time argument is not stored.
        if (kind == 0) service.ntripCount = count else service.gnssRate = count
        service.updateNotification()
    }

    override fun onConnected() {
        service.updateNotification()
    }

    override fun onDisconnected(stream: NmeaOutput) {
        service.stopIfIdle()
    }

    /**
     * An error is handled the same way as a disconnect. The exception is not reported here.
     */
    override fun onError(stream: NmeaOutput, e: Exception) {
        service.stopIfIdle()
    }

    /**
     * Slant and tilt updates do not change the notification.
     */
    override fun onSlantAp(slantAP: CorrectionInfo) {}

    override fun onStatusUpdate(status: TiltStatus) {}
}
