package app.feature;

import android.graphics.Canvas;

import app.geo2.GeoBounds;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Overlay that paints itself onto a tile canvas and answers nearby-feature queries.
 */
public interface DrawableOverlay extends Overlay {
	void draw(Canvas canvas, MapTile mapTile);

	/**
	 * Finds the features near the given point, within the given distance.
	 *
	 * @param poi The point of interest.
	 * @param distance The distance.
	 * @return The list of matching features.
	 */
	ArrayList findNearby(LatLng poi, double distance);

	GeoBounds getStyle();

	void setVisible(boolean visible);

	int getZIndex();

	void setZIndex(int zIndex);
}
