/*
 * One Paint built at class load with anti-aliasing, bitmap filtering and dithering on, shared
 * through a static field.
 */
package app.project.db;

import android.graphics.Paint;

public abstract class PaintDefaults {
	public static final Paint defaultPaint;

	static {
		defaultPaint = new Paint();
		defaultPaint.setAntiAlias(true);
		defaultPaint.setFilterBitmap(true);
		defaultPaint.setDither(true);
	}
}
