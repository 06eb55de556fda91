package app.theme;

import app.callback.CallbackHandler;
import app.customization.CustomizationManager;
import app.manager.AppSettings;
import app.style.Point2;

/**
 * Text styles (size code, weight code, colour) of a screen's three text levels: the header, the
 * items and the footer (buttons). A style that the screen gives is used as it is; otherwise the
 * given size and colour, or the customisation's colours, fill a default one.
 */
public final class StyleFactory {
    private StyleFactory() {
    }

    public static Point2 create(Point2 given, Byte size, Integer color, byte defaultSize, byte weight, int defaultColor) {
        if (given != null) {
            return given;
        }
        return new Point2(size != null ? size.byteValue() : defaultSize, weight, color != null ? color.intValue() : defaultColor);
    }

    /** Large and bold, in the default colour. */
    public static Point2 createHeaderStyle(Point2 given, Byte size, Integer color, AppSettings settings,
                                           CustomizationManager resources, CallbackHandler screen) {
        return create(given, size, color, (byte) 1, (byte) 1, resources.customOptions.getDefaultColor());
    }

    /** Normal size; bold in the default colour when highlighted, else plain in the item colour. */
    public static Point2 createItemStyle(boolean highlighted, Point2 given, Byte size, Integer color, AppSettings settings,
                                         CustomizationManager resources, CallbackHandler screen) {
        return highlighted
                ? create(given, size, color, (byte) 0, (byte) 1, resources.customOptions.getDefaultColor())
                : create(given, size, color, (byte) 0, (byte) 0, resources.customOptions.getItemColor());
    }

    /** Normal size and bold, in the alternate colour. */
    public static Point2 createFooterStyle(Point2 given, Byte size, Integer color, AppSettings settings,
                                           CustomizationManager resources, CallbackHandler screen) {
        return create(given, size, color, (byte) 0, (byte) 1, resources.customOptions.getAlternateColor());
    }
}
