/*
 * Supplies a fixed pair of colours as a MetricsSource: the hue getter returns the light colour and
 * the frame getter returns the dark colour, and every other metric is 0. Both colours go through
 * ColorUtils.toDisplayColor only when the constructor flag is true. Otherwise the raw integers are
 * kept.
 */
package app.config;

import app.imagecodec.ColorUtils;
import app.style.MetricsSource;

public class ThemeColors implements MetricsSource {

	public final int lightColor;
	public final int darkColor;

	public ThemeColors(boolean displayColor) {

		lightColor = displayColor ? ColorUtils.toDisplayColor(16119285) : 16119285;
		darkColor = displayColor ? ColorUtils.toDisplayColor(7369073) : 7369073;
	}

	@Override
	public int getHue() {

		return lightColor;
	}

	@Override
	public int getFrame() {

		return darkColor;
	}

	@Override
	public int getDialogScrollbarColor() {

		return 0;
	}

	@Override
	public int getSaturation() {

		return 0;
	}

	@Override
	public int getBrightness() {

		return 0;
	}

	@Override
	public int getContrast() {

		return 0;
	}

	@Override
	public int getSeed() {

		return 0;
	}

	@Override
	public int getSteps() {

		return 0;
	}

	@Override
	public int getCount() {

		return 0;
	}

	@Override
	public int getPhase() {

		return 0;
	}
}
