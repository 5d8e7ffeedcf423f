/*
 * Declares what code drawing markers onto map tiles reads from each marker: two icon variants and
 * a Mercator position.
 */
package app.sources;

import app.geo2.Vec3;

import app.icons.MarkerIcon;

/**
 * A marker drawn on map tiles: its icon with labels, its plain icon and its Mercator position.
 */
public interface TileMarker {
    MarkerIcon getLabelIcon();

    MarkerIcon getPlainIcon();

    Vec3 getMercatorPosition();
}
