/*
 * Accumulates a ring of points on the ellipsoid of the given Geodesic and reports its point count,
 * perimeter and area. Vertices go through addPoint in order. The first call only records the
 * start, and later calls add the distance and area term of the edge from the previous point and
 * tally crossings with crossingSign. computeResult adds the closing edge back to the first point
 * without changing the stored totals, so it can be called again or followed by more points.
 */
package geometry;

import net.sf.geographiclib.Accumulator;
import net.sf.geographiclib.GeoMath;
import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicMask;
import net.sf.geographiclib.Pair;
import net.sf.geographiclib.PolygonResult;

public final class WindingTracker {
	public final Geodesic projection;
	public final double circumference;
	public final int tag;
	public final Accumulator sumX;
	public final Accumulator sumY;
	public int count;
	public int windings;
	public double lastY;
	public double lastX;
	public double firstY;
	public double firstX;

	public WindingTracker(Geodesic proj) {
		this.projection = proj;
		// Full period is the area of the whole ellipsoid, 4π times the authalic radius squared.
		this.circumference = proj.EllipsoidArea();
		// The mask requests distance s12 and area S12, the two values summed below, along with
		// longitude unrolling.
		this.tag = GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE | GeodesicMask.DISTANCE | GeodesicMask.AREA | GeodesicMask.LONG_UNROLL;
		this.sumX = new Accumulator(0.0);
		this.sumY = new Accumulator(0.0);
		this.count = 0;
		this.windings = 0;
		this.sumX.Set(0.0);
		this.sumY.Set(0.0);
		// NaN marks that no point has been stored yet. The first addPoint replaces these values.
		this.lastY = Double.NaN;
		this.lastX = Double.NaN;
		this.firstY = Double.NaN;
		this.firstX = Double.NaN;
	}

	// +1 or -1 when the step from lon1 to lon2 crosses the wrap point in either direction, else 0
	public static int crossingSign(double lon1, double lon2) {
		Pair cvtLon2 = new Pair();
		GeoMath.AngDiff(cvtLon2, lon1, lon2);
		double l1 = GeoMath.AngNormalize(lon1);
		double l2 = GeoMath.AngNormalize(lon2);
		// For example, going from -10 to 10 differs by +20 and moves from negative to
		// non-negative, giving +1. Going from 10 to -10 gives -1, and 170 to -170 gives 0.
		return (cvtLon2.first > 0.0 && ((l1 < 0.0 && l2 >= 0.0) || (l1 > 0.0 && l2 == 0.0))) ? 1 : ((cvtLon2.first < 0.0 && l1 >= 0.0 && l2 < 0.0) ? -1 : 0);
	}

	public final void addPoint(double lon, double lat) {
		if (count == 0) {
			lastX = lon;
			firstX = lon;
			lastY = lat;
			firstY = lat;
		} else {
			GeodesicData quad = projection.Inverse(lastX, lastY, lon, lat, tag);
			sumX.Add(quad.s12);
			sumY.Add(quad.S12);
			windings += crossingSign(lastY, lat);
			lastX = lon;
			lastY = lat;
		}

		++count;
	}

	// Closes the ring back to the first point and returns both accumulated totals
	public final PolygonResult computeResult() {
		if (count < 2)
			return new PolygonResult(count, 0.0, 0.0);

		GeodesicData quad = projection.Inverse(lastX, lastY, firstX, firstY, tag);
		// Working on a copy keeps sumY unchanged for later calls.
		Accumulator cvtLon = new Accumulator(sumY);
		cvtLon.Add(quad.S12);

		double perimeter = sumX.Sum(quad.s12);
		int windings = this.windings + crossingSign(lastY, firstY);
		// Reduces the area to within one period of the ellipsoid area before the winding
		// adjustment.
		cvtLon.Remainder(circumference);
		double outLat = cvtLon.Sum();

		// An odd crossing count shifts the area by half the ellipsoid area, in the direction
		// opposite to its sign.
		if ((windings & 1) != 0) {
			double sign = outLat < 0.0 ? 1.0 : -1.0;
			cvtLon.Add(sign * circumference / 2.0);
			outLat = cvtLon.Sum();
		}

		// Folds the result into the range from minus half to plus half of the ellipsoid area, with
		// the lower end excluded.
		if (outLat > circumference / 2.0) {
			cvtLon.Add(-circumference);
			outLat = cvtLon.Sum();
		} else if (outLat <= -circumference / 2.0) {
			cvtLon.Add(circumference);
			outLat = cvtLon.Sum();
		}

		// Adding 0.0 turns a negative zero into a positive zero.
		return new PolygonResult(count, perimeter, outLat + 0.0);
	}
}
