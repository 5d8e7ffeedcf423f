/*
 * SNR updates and fix updates arrive through separate calls, each carrying the whole GnssFix.
 */
package app.gnss3;

import app.gnss.GnssFix;

/**
 * Receives position fixes and satellite SNR updates, each carried on a GnssFix.
 */
public interface GnssFixListener {

    void onSnrReceived(GnssFix gnssFix);

    void onFixUpdated(GnssFix gnssFix, boolean enabled);
}
