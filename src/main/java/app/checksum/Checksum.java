/*
 * Stateless static helpers; the private constructor keeps the class from being instantiated.
 */
package app.checksum;

/**
 * Number helpers: the 64-bit checksum of a secret, stepping on a grid, powers and null-safe
 * comparison of filter values.
 */
public final class Checksum {

	private Checksum() {
	}

	/**
	 * The 64-bit polynomial checksum (factor 31) of the text's characters; 0 for null.
	 */
	public static long compute(String text) {
		long sum = 0L;
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				// Long arithmetic wraps silently on overflow, so long texts still give a value;
				// "ab" gives 31 * 97 + 98 = 3105.
				sum = 31L * sum + text.charAt(i);
			}
		}
		return sum;
	}

	/**
	 * The next value on the grid min + k * step above (up) or below the current value; a value on
	 * the grid moves by one step.
	 */
	public static int adjust(int current, int min, int step, boolean up) {
		if (step <= 0) {
			return current;
		}
		int offset = current - min;
		int k = offset / step;
		if (up) {
			return min + (k + 1) * step;
		}
		// With min 0 and step 5: 7 down gives 5, 10 down also gives 5 (a full step from a grid
		// point), and 7 up gives 10.
		return offset % step == 0 ? min + (k - 1) * step : min + k * step;
	}

	public static double pow(int base, int exponent) {
		return Math.pow(base, exponent);
	}

	/**
	 * Whether both values are null or equal.
	 */
	public static boolean matches(Long a, Long b) {
		return a == null ? b == null : a.equals(b);
	}
}
