/*
 * Plain mutable holder for lon, lat, lonSpan and latSpan, all starting at zero.
 */
package geometry;

public final class DoubleQuad {
	public double lon;
	public double lat;
	public double lonSpan;
	public double latSpan;


	public DoubleQuad() {
	}
}
