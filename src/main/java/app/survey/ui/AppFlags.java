/*
 * Static switches for the answer screens: the list search limit is always on, and the direction of
 * the cells follows the layout direction of the default locale, which is read again at every call.
 */
package app.survey.ui;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Switches of the answer screens that hold for the whole application.
 */
final class AppFlags {

    private AppFlags() {
    }

    /** Whether a list question offers its search once it holds the minimum number of answers. */
    static boolean isLimitEnabled() {
        return true;
    }

    /** The direction the cells of a horizontal group run in: 1 right to left, 0 left to right. */
    static byte getDirection() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL ? (byte) 1 : (byte) 0;
    }
}
