/*
 * Shared marker tokens for semaphore slots, plus two settings, the segment size and the spin-cycle
 * limit, that are read once when the class loads.
 */
package app.sync2;

import exif.ExifNode;
import exif.ExifUtils;

public abstract class SemaphoreConstants {
    public static final ExifNode brokenToken = new ExifNode("BROKEN");
    public static final ExifNode cancelledToken;
    public static final int maxSpinCycles;
    public static final ExifNode permitToken;
    public static final int segmentSize;
    public static final ExifNode takenToken;

    static {
        permitToken = new ExifNode("PERMIT");
        takenToken = new ExifNode("TAKEN");
        cancelledToken = new ExifNode("CANCELLED");
        // These are keyed lookups with defaults of 16 and 100; because they are static finals,
        // they cannot change after initialization.
        segmentSize = ExifUtils.getIntProperty("kotlinx.coroutines.semaphore.segmentSize", 16, 12);
        maxSpinCycles = ExifUtils.getIntProperty("kotlinx.coroutines.semaphore.maxSpinCycles", 100, 12);
    }
}
