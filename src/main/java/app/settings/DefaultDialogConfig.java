/*
 * Supplies a fixed dialog configuration: every Model and Sequenced getter returns a value that
 * never changes, such as the captions "Ok" and "Back", the title "title", false flags, zeros and
 * nulls. The class holds no state, and its constructor ignores its argument, so every instance
 * behaves the same. A static helper turns byte arrays into hex text.
 */
package app.settings;

import events.Model;

import app.dispatch.Level;

import app.focus.events.Sequenced;

import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import app.table.Descriptor;

/**
 * Fixed default values for a dialog with "Ok" and "Back" buttons.
 */
public class DefaultDialogConfig implements Model, Sequenced {

    /**
     * Converts bytes to a lowercase hex string, optionally separated by spaces.
     * Returns null for a null or empty array.
     */
    public static String toHex(byte[] bytes, boolean addSpaces) {
        // Null and empty arrays both return null, not an empty string.
        if (bytes == null || bytes.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps negative bytes in the range 0 to 255, so (byte) -1 becomes
            // "ff".
            String str = Integer.toHexString(bytes[i] & 0xFF);

            // Single-digit values are padded, so 0x0A becomes "0a" and each byte always takes two
            // characters.
            if (str.length() == 1) {
                str = "0" + str;
            }

            sb.append(str);

            if (addSpaces) {
                sb.append(" ");
            }
        }
        // Trimming removes the trailing space left in spaced mode; {0x0A, (byte) 0xFF} gives "0a
        // ff" with spaces and "0aff" without.
        String returnString = sb.toString().trim();

        return returnString;
    }

    /**
     * The argument is ignored, so every instance returns the same values.
     */
    public DefaultDialogConfig(int val) {
    }


    @Override
    public Point2 getTitleFont() {
        return Point2.POINT_A;
    }

    @Override
    public double getRatio() {
        return 1.0;
    }

    @Override
    public Object getItem(int pos) {
        // Null is returned for every position.
        return null;
    }

    @Override
    public ValueProvider getValueProvider() {
        return null;
    }

    @Override
    public String getCaption() {
        return "Ok";
    }

    @Override
    public boolean isVibrate() {
        return false;
    }

    @Override
    public byte getTitleAlignment() {
        return 0;
    }

    @Override
    public Point2 getOkButtonFont() {
        // The Ok and Back button fonts are built from the same arguments, so both buttons look
        // the same.
        return new Point2((byte) 0, (byte) 1, 0xFFAA00);
    }

    @Override
    public StyleState getStyle() {
        return null;
    }

    @Override
    public Level getNewest() {
        return null;
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return 0;
    }

    @Override
    public Point2 getOrigin() {
        // Built with the same first two arguments as the button fonts, but with 0 as the last
        // argument.
        return new Point2((byte) 0, (byte) 1, 0);
    }

    @Override
    public boolean isScrollbarVisible() {
        return false;
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        return false;
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return false;
    }

    @Override
    public Point2 getOffset() {
        return Point2.POINT_A;
    }

    @Override
    public Point2 getScale() {
        return Point2.POINT_A;
    }

    @Override
    public Descriptor getShadow() {
        return null;
    }

    @Override
    public boolean isAntialiased() {
        return false;
    }

    @Override
    public Point2 getBounds() {
        return Point2.POINT_A;
    }

    @Override
    public String getTitle() {
        return "title";
    }


    @Override
    public Descriptor getTypeface() {
        return null;
    }

    @Override
    public MetricsSource getMetrics() {
        return null;
    }


    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Point2 getBackButtonFont() {
        return new Point2((byte) 0, (byte) 1, 0xFFAA00);
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        // The header separator weight is 1 here, while its style, the alignments and the footer
        // separator weight are all 0.
        return 1;
    }

    @Override
    public boolean isDithered() {
        return false;
    }

    @Override
    public Object getScreenTypeIcon() {
        return null;
    }

    @Override
    public String getLabel() {
        return "Back";
    }

    @Override
    public byte getFooterSeparatorStyle() {
        // The footer separator style is 1, while the footer weight and colour are 0.
        return 1;
    }

    @Override
    public byte getAlignment() {
        return 0;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return null;
    }

    @Override
    public Level getSound() {
        return null;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return 0;
    }

    @Override
    public int getFooterSeparatorColor() {
        return 0;
    }

    @Override
    public ValueProvider getImageProvider() {
        return null;
    }

    @Override
    public ValueProvider getValues() {
        return null;
    }

    @Override
    public StyleState getStyleSettings() {
        return null;
    }

    @Override
    public Object getProperty(int id) {
        // Boolean.FALSE is returned for every id.
        return Boolean.FALSE;
    }

    @Override
    public Object getOrientation(int id) {
        // Null is returned for every id.
        return null;
    }
}
