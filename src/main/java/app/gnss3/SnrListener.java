package app.gnss3;

import app.gnss.GnssFix;

/**
 * Receives SNR notifications, each carried on a GnssFix.
 */
public interface SnrListener {

    void onSnrReceived(GnssFix gnssFix);

    void onSnrUpdated(GnssFix gnssFix, boolean enabled);
}
