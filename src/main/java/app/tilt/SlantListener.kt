/*
 * Adds tilt callbacks to the connection callbacks: one for each position record and one for each
 * status update.
 */
package app.tilt

import app.gnss2.ConnectionListener

/**
 * A listener kept in GnssManager.listeners: it gets the receiver's connection events and the tilt
 * receiver's records that GnssManager relays.
 */
interface SlantListener : ConnectionListener {
    fun onSlantAp(slantAP: CorrectionInfo)

    fun onStatusUpdate(status: TiltStatus)
}
