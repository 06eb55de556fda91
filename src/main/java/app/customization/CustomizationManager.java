/*
 * Holds the theme state that CustomizationLoader fills, and serves custom icons by short id. For
 * an icon, the stored bytes are tried first and an app drawable second; the result is decoded to a
 * Bitmap once and then cached. Custom properties live in one table under "id/name" keys. The
 * static checks accept style, size, alignment and log codes by their numeric range.
 */
package app.customization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppContext;
import app.core.SplashScreenConfig;
import app.dispatch.AttributeSource;
import app.dispatch.StartupDelegate;
import app.imagecodec.ImageSize;
import app.manager.AppSettings;
import app.result.ResultSettings;

import java.util.Hashtable;

/**
 * The customization that the server hands out: the theme colors, the custom icons (stored in the
 * CustomIcons table, decoded once and kept), custom properties, and the checks on style codes.
 */
public class CustomizationManager {

    /** The size of an image that is not there. */
    public static final ImageSize NO_SIZE = new ImageSize(0, 0, 0);

    public final ResultSettings context;
    public final AttributeSource attributes;
    public final StartupDelegate errors;
    public AppSettings settings;

    /** The theme colors, defaults overridden by "color-N" properties; the same under all four names. */
    public ThemeColors customOptions;
    public ThemeColors styleSheet;
    public ThemeColors resolver;
    public ThemeColors defaults;

    /** The icons of the theme, read through this manager; the same under both names. */
    public final ResultMapper observer;
    public final ResultMapper valueProvider;

    public final Branding branding = new Branding();
    public CustomizationLoader loader;

    /**
     * Decoded Bitmaps by their Short id; only successful decodes are put here.
     */
    public final Hashtable icons = new Hashtable();
    /**
     * The stored bytes of the custom icons by id, read from the store where the theme is loaded
     * (CustomizationLoader), so that no screen reads TS.db for an icon.
     */
    public final Hashtable storedIcons = new Hashtable();
    /**
     * Property values keyed by "id/name"; for example, id 12 and name "title" give the key
     * "12/title".
     */
    public final Hashtable customProperties = new Hashtable();

    public CustomizationManager(ResultSettings context, AttributeSource attributes, StartupDelegate errors) {
        this.context = context;
        this.attributes = attributes;
        this.errors = errors;
        this.observer = new ResultMapper(this, false);
        this.valueProvider = this.observer;
        // Created last, because the loader reads attributes, context and the icon tables, which
        // must already be set.
        this.loader = new CustomizationLoader(this, false);
    }

    /** Whether the theme is loaded; it is, once a loader has run. */
    public boolean isInitialized() {
        return this.loader != null && this.customOptions != null;
    }

    /** The stored bytes of an icon, or null. */
    public byte[] getIconData(short id) {
        // Looked up by a boxed Short, so an entry stored under an Integer key would not be found.
        byte[] data = (byte[]) this.storedIcons.get(Short.valueOf(id));
        // An icon that the store does not hold is the app's own drawable "i" + id, where it has one.
        if (data == null && this.context instanceof AppContext && ((AppContext) this.context).listener instanceof SplashScreenConfig) {
            data = ((SplashScreenConfig) ((AppContext) this.context).listener).loadDrawableBytes(id);
        }
        return data;
    }

    /** The icon as a Bitmap, decoded on first use; null when there is none. */
    public Object getCustomIcon(short id) {
        Short key = Short.valueOf(id);
        Object icon = this.icons.get(key);
        // A missing or undecodable icon is not cached, so each later call repeats the lookup and
        // the decode.
        if (icon == null) {
            byte[] data = getIconData(id);
            // decodeByteArray returns null for bytes it cannot decode.
            icon = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (icon != null) {
                this.icons.put(key, icon);
            }
        }
        return icon;
    }

    public ImageSize getImageSize(short id) {
        Bitmap icon = (Bitmap) getCustomIcon(id);
        // Width, height and Bitmap byte count; when there is no icon, NO_SIZE, whose values are
        // all zero.
        return icon == null ? NO_SIZE : new ImageSize(icon.getWidth(), icon.getHeight(), icon.getByteCount());
    }

    public Object getCustomProperty(short id, String name) {
        return this.customProperties.get(id + "/" + name);
    }

    /** A null value removes the property. */
    public void setCustomProperty(short id, String name, Object value) {
        // Hashtable rejects null values, so a null value is turned into a removal instead of a
        // put.
        if (value == null) {
            this.customProperties.remove(id + "/" + name);
        } else {
            this.customProperties.put(id + "/" + name, value);
        }
    }

    // ---- style codes ----

    /** 0 normal, 1 bold, 2 italic, 3 bold italic. */
    public static boolean isValidFontStyle(byte style) {
        return style >= 0 && style <= 3;
    }

    /** Size steps 0 to 6, from 12 to 36 points. */
    public static boolean isValidFontSize(byte size) {
        return size >= 0 && size <= 6;
    }

    public static boolean isValidCoordinate(byte value) {
        // Coordinates share the font size range of 0 to 6.
        return isValidFontSize(value);
    }

    /** 0 left, 1 centre, 2 right. */
    public static boolean isValidAlignment(byte alignment) {
        return alignment >= 0 && alignment <= 2;
    }

    /** 0 top, 1 centre, 2 bottom. */
    public static boolean isValidVerticalAlignment(byte alignment) {
        return alignment >= 0 && alignment <= 2;
    }

    public static boolean isValidMarginValue(byte margin) {
        // Any byte from 0 to 127 passes; only negative values fail.
        return margin >= 0;
    }

    public static boolean isValidButtonStyle(byte style) {
        // Three button styles, codes 0 to 2.
        return style >= 0 && style <= 2;
    }

    public static boolean isValidIconButtonStyle(byte style) {
        return style >= 0 && style <= 2;
    }

    public static boolean isValidSpacerStyle(byte style) {
        return style >= 0 && style <= 2;
    }

    public static boolean isValidDateFormatStyle(byte style) {
        // Four date format codes, 0 to 3.
        return style >= 0 && style <= 3;
    }

    /** 0 (off) to 4, as the options list them. */
    public static boolean isValidLogLevel(byte level) {
        return level >= 0 && level <= 4;
    }

    /** 0 the console, 1 the log file. */
    public static boolean isValidLogDestination(byte destination) {
        return destination == 0 || destination == 1;
    }
}
