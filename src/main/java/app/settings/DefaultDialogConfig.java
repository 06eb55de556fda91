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
        // Null, not an empty string, comes back for both a null and a zero-length array, so
        // callers must check for null.
        if (bytes == null || bytes.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF gives the unsigned value, so byte -1 becomes "ff" instead of
            // "ffffffff".
            String str = Integer.toHexString(bytes[i] & 0xFF);

            // Values below 16 come back as one digit and are padded so each byte is two
            // characters, e.g. 0x0A gives "0a".
            if (str.length() == 1) {
                str = "0" + str;
            }

            sb.append(str);

            if (addSpaces) {
                sb.append(" ");
            }
        }
        // The trim drops the trailing space left after the last byte, e.g. {0x01, 0xAB} with
        // spaces gives "01 ab".
        String returnString = sb.toString().trim();

        return returnString;
    }

    /**
     * The argument is ignored; every instance returns the same fixed values.
     */
    public DefaultDialogConfig(int val) {
    }


    @Override
    public Point2 getTitleStyle() {
        return Point2.POINT_A;
    }

    @Override
    public double getScale() {
        return 1.0;
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public ValueProvider getValueProvider() {
        return null;
    }

    @Override
    public String getPositiveButtonText() {
        return "Ok";
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public byte getIconType() {
        return 0;
    }

    @Override
    public Point2 getPositiveButtonStyle() {
        // The positive and negative button styles are built from the same arguments, so both
        // buttons look the same.
        return new Point2((byte) 0, (byte) 1, 0xFFAA00);
    }

    @Override
    public StyleState getStyleState() {
        return null;
    }

    @Override
    public Level getNewest() {
        return null;
    }

    @Override
    public byte getGravity() {
        return 0;
    }

    @Override
    public Point2 getMessageStyle() {
        return new Point2((byte) 0, (byte) 1, 0);
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public Point2 getBackgroundStyle() {
        return Point2.POINT_A;
    }

    @Override
    public Point2 getHeaderStyle() {
        return Point2.POINT_A;
    }

    @Override
    public Descriptor getHeaderDescriptor() {
        return null;
    }

    @Override
    public boolean hasCloseButton() {
        return false;
    }

    @Override
    public Point2 getFooterStyle() {
        return Point2.POINT_A;
    }

    @Override
    public String getTitle() {
        return "title";
    }


    @Override
    public Descriptor getContentDescriptor() {
        return null;
    }

    @Override
    public MetricsSource getMetricsSource() {
        return null;
    }


    @Override
    public boolean isDismissible() {
        return false;
    }

    @Override
    public Point2 getNegativeButtonStyle() {
        return new Point2((byte) 0, (byte) 1, 0xFFAA00);
    }

    @Override
    public byte getLayoutType() {
        // The layout type is 1 here, while gravity, alignment and icon type are all 0.
        return 1;
    }

    @Override
    public boolean isCentered() {
        return false;
    }

    @Override
    public Object getTag() {
        return null;
    }

    @Override
    public String getNegativeButtonText() {
        return "Back";
    }

    @Override
    public byte getPriority() {
        return 1;
    }

    @Override
    public byte getAlignment() {
        return 0;
    }

    @Override
    public ValueProvider getFallbackValueProvider() {
        return null;
    }

    }
