/*
 * Supplies OpenStreetMap tile addresses for 256-pixel tiles up to zoom 19. Caching is left to
 * CachedUrlTileProvider, which gets the view model, the cache name and the flag.
 */
package app.project.db;

import android.util.Log;

import app.map4.MapViewModel;

import java.net.MalformedURLException;
import java.net.URL;

public final class OsmTileSource extends CachedUrlTileProvider {
    @Override
    public final int getTileSize() {
        return 256;
    }

    @Override
    public final int getMaxZoomLevel() {
        return 19;
    }

    @Override
    public final URL getTileUrl(int x, int y, int zoom) {
        // The path puts zoom first, then x, then y: x 3, y 5 and zoom 4 give the path 4/3/5.png
        // under the tile server root.
        StringBuilder requestBuilder = new StringBuilder("https://tile.openstreetmap.org/");
        requestBuilder.append(zoom).append('/');
        requestBuilder.append(x).append('/');
        requestBuilder.append(y);
        requestBuilder.append(".png");

        // Log the request for debugging purposes.
        final String tag = "OSM";
        Log.i(tag, "Request Tile " + x + "," + y + "," + zoom + ": " + requestBuilder);

        try {
            return new URL(requestBuilder.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed address yields null after the stack trace is printed, so no exception
            // reaches the caller.
            return null;
        }
    }

    public OsmTileSource(MapViewModel mapViewModel, String cacheName, boolean cacheAtRuntime) {
        super(mapViewModel, cacheName, cacheAtRuntime);
    }
}
