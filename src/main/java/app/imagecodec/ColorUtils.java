/*
 * Converts colours between setting strings and 0xRRGGBB ints, checks colour and URL strings, and
 * tests whether a URL answers. parseColor and toHexString go between text and ints. toDisplayColor
 * and withAlpha set the alpha byte that Android draws with, and adjust maps any colour to black or
 * white for two-colour output.
 */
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
        // Six digits give 0x00RRGGBB. Eight keep the alpha in the top byte; parsing as a long and
        // then casting to int allows values above 0x7FFFFFFF, so "FF102030" becomes 0xFF102030.
        if (hex.length() != 6 && hex.length() != 8) {
            return defaultRgb;
        }
        try {
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return defaultRgb;
        }
    }

    /** "#rrggbb": a hash and six hex digits. */
    public static boolean isValidHexColor(String value) {
        if (value == null || value.length() != 7 || value.charAt(0) != '#') {
            return false;
        }
        for (int i = 1; i < 7; i++) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** White for a light colour, black for a dark one, by luminance. */
    public static int adjust(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // A weighted sum of the channels in thousandths: 0x808080 gives 128 and becomes white,
        // while 0x7F7F7F gives 127 and becomes black.
        return (r * 299 + g * 587 + b * 114) / 1000 >= 128 ? 0xFFFFFF : 0;
    }

    public static int gammaCorrect(int rgb) {
        return adjust(rgb);
    }

    /** {@link #parseColor(String, int)} with black as the default. */
    public static int parseColor(String value) {
        return parseColor(value, 0);
    }

    /** "#RRGGBB" of a colour; alpha is dropped. */
    public static String toHexString(int rgb) {
        // Masking drops the alpha, so the output always has six digits: 0xFF102030 gives
        // "#102030".
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /** The opaque Android colour (0xFFRRGGBB) of a 0xRRGGBB value. */
    public static int toDisplayColor(int rgb) {
        return 0xFF000000 | rgb;
    }

    /** A colour kept as an unsigned 0xRRGGBB value, as the opaque Android colour int. */
    public static int invert(int rgb) {
        return toDisplayColor(rgb);
    }

    /** A stored colour value as an int; -1 (no colour) when none is stored. */
    public static int toRgb(Integer value) {
        return value == null ? -1 : value.intValue();
    }

    /** The colour with its alpha replaced by the given one (0..255). */
    public static int withAlpha(int color, int alpha) {
        // Example: color 0xFF336699 with alpha 128 gives 0x80336699.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /** Whether the text is a well-formed URL. */
    public static boolean isValidUrl(String url) {
        return android.webkit.URLUtil.isValidUrl(url);
    }

    /** Whether an http(s) server answers the URL without an error status; any failure counts as not reachable. */
    public static boolean isReachable(String url) {
        java.net.HttpURLConnection connection = null;
        try {
            // The 5-second timeouts bound how long the caller waits. On Android's main thread the
            // network call throws and the result is false, so callers need a background thread.
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            return status > 0 && status < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
