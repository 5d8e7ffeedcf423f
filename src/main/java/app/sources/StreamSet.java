package app.sources;

import app.geo2.Vec3;

import app.icons.MarkerIcon;

/**
 * Gives a source icon, a sink icon and a Vec3 of options.
 */
public interface StreamSet {
    MarkerIcon getSource();

    MarkerIcon getSink();

    Vec3 getOptions();
}
