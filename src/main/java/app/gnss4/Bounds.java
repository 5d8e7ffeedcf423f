package app.gnss4;

/**
 * Mutable latitude and longitude box; every field is 0.0 until set.
 */
public final class Bounds {

    public double minLat;

    public double maxLat;

    public double minLon;

    public double maxLon;
}
