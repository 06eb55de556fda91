package app.imagecodec;

/**
 * Colours as 0xRRGGBB ints: parsing from settings, and the reduction to black and white that a
 * two-colour display needs.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** "#RRGGBB" or "RRGGBB" (also with alpha, AARRGGBB); anything else gives the default. */
    public static int parseColor(String value, int defaultRgb) {
        if (value == null) {
            return defaultRgb;
        }
        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            return defaultRgb;
        }
        try {
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return defaultRgb;
        }
    }

    /** White for a light colour, black for a dark one, by luminance. */
    public static int adjust(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000 >= 128 ? 0xFFFFFF : 0;
    }

    public static int gammaCorrect(int rgb) {
        return adjust(rgb);
    }
}
