package app.feature;

public interface TileSource {
	//Size of a tile side in pixels.
	public int getTileSize();

	//Highest zoom level supported by this tile source.
	public int getMaxZoomLevel();

	public boolean isOpaque();

	/**
	 * Argument order is zoom first, then x and y.
	 */
	public MapTile getTile2(int zoom, int x, int y);
}
