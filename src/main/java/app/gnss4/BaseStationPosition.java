/*
 * Four independent public doubles, written in place with no setters.
 */
package app.gnss4;

/**
 * Base station position from RTCM 1005/1006: latitude, longitude, height and antenna height;
 * every field is 0.0 until set.
 */
public final class BaseStationPosition {

    public double latitude;

    public double height;

    public double longitude;

    public double antennaHeight;
}
