/*
 * Provides a ThemeProvider whose origin, offset, scale and bounds are all the same Point2, with
 * metrics from a display-converted ThemeColors. The paint provider, typeface and shadow are null,
 * and every flag is false.
 */
package app.config;

import app.callback.Callback;
import app.imagecodec.ColorUtils;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table.Descriptor;

import java.util.Objects;

public class ThemeHolder implements ThemeProvider {

	public final Point2 palette;
	public final ThemeColors colors;

	public ThemeHolder(Callback callbackContext) {
		// The callback is only checked for null and is not stored.
		Objects.requireNonNull(callbackContext);

		int color = ColorUtils.toDisplayColor(3355443);
		// POINT_A is a shared static instance, so setting its colour here changes it for every
		// other user, and each new holder overwrites it again.
		palette = Point2.POINT_A;
		palette.color = color;
		colors = new ThemeColors(true);
	}

	@Override
	public Point2 getOrigin() {
		return palette;
	}

	@Override
	public Point2 getOffset() {
		return palette;
	}

	@Override
	public Point2 getScale() {
		return palette;
	}

	@Override
	public Point2 getBounds() {
		return palette;
	}

	@Override
	public MetricsSource getMetrics() {
		return colors;
	}

	@Override
	public ValueProvider getPaintProvider() {
		return null;
	}

	@Override
	public boolean isAntialiased() {
		return false;
	}

	@Override
	public boolean isDithered() {
		return false;
	}

	@Override
	public Descriptor getTypeface() {
		return null;
	}

	@Override
	public Descriptor getShadow() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
