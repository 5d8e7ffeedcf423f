package app.feature;

public interface TileSource {
	//Size of a tile side in pixels.
	public int getTileSize();

	//Highest zoom level supported by this tile source.
	public int getMaxZoomLevel();

	public boolean isOpaque();

	/**
	 * Argument order is x and y, then zoom.
	 */
	public MapTile getMapTile(int x, int y, int zoom);
}
