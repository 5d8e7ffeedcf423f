/*
 * Holds two shared marker nodes, labelled NO_OWNER and ALREADY_LOCKED_BY_OWNER, created once when
 * the class loads.
 */
package app.sync2;

import exif.ExifNode;

public abstract class MutexConstants {
    public static final ExifNode alreadyLockedByOwner;
    public static final ExifNode noOwner;

    static {
        noOwner = new ExifNode("NO_OWNER");
        alreadyLockedByOwner = new ExifNode("ALREADY_LOCKED_BY_OWNER");
    }
}
