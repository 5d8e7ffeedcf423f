package geometry;

import app.context.ProjectHelper;
import app.gnss.GeodeticConverter;

/**
 * Sums segment results around a ring and tracks how many times the ring crosses the wrap point.
 */
public final class WindingTracker {
	public final Projection projection;
	public final double circumference;
	public final int tag;
	public final GeodeticConverter sumX;
	public final GeodeticConverter sumY;
	public int count;
	public int windings;
	public double lastY;
	public double lastX;
	public double firstY;
	public double firstX;

	public WindingTracker(Projection proj) {
		this.projection = proj;
		// Full period is 4π times scale; for example, scale 1 gives about 12.566.
		this.circumference = proj.scale * 4.0 * 3.141592653589793;
		this.tag = 50585;
		this.sumX = new GeodeticConverter();
		this.sumY = new GeodeticConverter();
		// Both sums start at zero and the first and last points stay NaN until addPoint runs.
		this.count = 0;
		this.windings = 0;
		this.sumX.semiMajorAxis = 0.0;
		this.sumX.semiMinorAxis = 0.0;
		this.sumY.semiMajorAxis = 0.0;
		this.sumY.semiMinorAxis = 0.0;
		this.lastY = Double.NaN;
		this.lastX = Double.NaN;
		this.firstY = Double.NaN;
		this.firstX = Double.NaN;
	}

	// +1 or -1 when the step from lon1 to lon2 crosses the wrap point in either direction, else 0
	public static int crossingSign(double lon1, double lon2) {
		GeodeticConverter cvtLon2 = new GeodeticConverter(0);
		ProjectHelper.reduceAngles(cvtLon2, lon1, lon2);
		double l1 = ProjectHelper.wrapDegrees(lon1);
		double l2 = ProjectHelper.wrapDegrees(lon2);
		return (cvtLon2.semiMajorAxis > 0.0 && ((l1 < 0.0 && l2 >= 0.0) || (l1 > 0.0 && l2 == 0.0))) ? 1 : ((cvtLon2.semiMajorAxis < 0.0 && l1 >= 0.0 && l2 < 0.0) ? -1 : 0);
	}

	public final void addPoint(double lon, double lat) {
		// The first point only records the start, because a segment needs two ends.
		if (count == 0) {
			lastX = lon;
			firstX = lon;
			lastY = lat;
			firstY = lat;
		} else {
			DoubleQuad quad = projection.inverse(lastX, lastY, lon, lat, tag);
			sumX.offsetBy(quad.lon);
			sumY.offsetBy(quad.latSpan);
			// Crossings add or subtract one, so only the parity of the net count is used later.
			windings += crossingSign(lastY, lat);
			lastX = lon;
			lastY = lat;
		}

		++count;
	}

	// Closes the ring back to the first point and returns both accumulated totals
	public final GeodeticConverter computeResult() {
		// Fewer than two points form no segment, so the result is zero.
		if (count < 2)
			return new GeodeticConverter(0.0, 0.0);

		// Closes the ring with the segment from the last point back to the first.
		DoubleQuad quad = projection.inverse(lastX, lastY, firstX, firstY, tag);
		GeodeticConverter cvtLon = new GeodeticConverter(0);
		GeodeticConverter sumY1 = sumY;
		GeodeticConverter.applyOffset(cvtLon, sumY1.semiMajorAxis, sumY1.semiMinorAxis, quad.latSpan);

		GeodeticConverter cvtLon1 = new GeodeticConverter(0);
		GeodeticConverter sumX1 = sumX;
		GeodeticConverter.applyOffset(cvtLon1, sumX1.semiMajorAxis, sumX1.semiMinorAxis, quad.lon);
		int windings = this.windings + crossingSign(lastY, firstY);
		// Folds the sum into one period; with C≈12.566, 15 becomes about 2.434.
		double outLat = Math.IEEEremainder(cvtLon.semiMajorAxis, circumference);
		double outLng = cvtLon.semiMinorAxis;
		GeodeticConverter converter = new GeodeticConverter(0);
		GeodeticConverter.applyOffset(converter, outLat, outLng, 0.0);
		outLat = converter.semiMajorAxis;
		outLng = converter.semiMinorAxis;

		// An odd winding shifts by half a period toward the opposite sign; -1 becomes about 5.283.
		if ((windings & 1) != 0) {
			double sign = outLat < 0.0 ? 1.0 : -1.0;
			GeodeticConverter cvtLat = new GeodeticConverter(0);
			GeodeticConverter.applyOffset(cvtLat, outLat, outLng, sign * circumference / 2.0);
			outLat = cvtLat.semiMajorAxis;
			outLng = cvtLat.semiMinorAxis;
		}

		// Keeps the result in (-C/2, C/2], because the shift can push it outside that range.
		if (outLat > circumference / 2.0) {
			GeodeticConverter cvtLat = new GeodeticConverter(0);
			GeodeticConverter.applyOffset(cvtLat, outLat, outLng, -circumference);
			outLat = cvtLat.semiMajorAxis;
		} else if (outLat <= -circumference / 2.0) {
			GeodeticConverter cvtLat = new GeodeticConverter(0);
			GeodeticConverter.applyOffset(cvtLat, outLat, outLng, circumference);
			outLat = cvtLat.semiMajorAxis;
		}

		// Adding 0.0 turns -0.0 into +0.0.
		return new GeodeticConverter(cvtLon1.semiMajorAxis, outLat + 0.0);
	}
}
