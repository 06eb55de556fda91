package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's Utils (the library is not served; see README): number formatting,
 * and the dp and text measures that the charts of this replacement use.
 */
public final class Utils {

    private Utils() {
    }

    /** Formats number with exactly digitCount decimals, with thousands separators if asked. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        // DecimalFormat takes the default locale's symbols, so the decimal mark and separator can
        // differ from the library's fixed "." and ",".
        DecimalFormat format = new DecimalFormat(separateThousands ? "#,##0" : "0");
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number);
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float calcTextWidth(Paint paint, String text) {
        return text == null ? 0f : paint.measureText(text);
    }

    public static float calcTextHeight(Paint paint, String text) {
        if (text == null || text.length() == 0) {
            return 0f;
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
