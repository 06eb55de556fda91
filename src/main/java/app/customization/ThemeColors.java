/*
 * Keeps a 91-entry table of int theme values and five ColorPair gradient slots, and exposes them
 * through StyleState getters. The constructor records the attribute source and the binary flag,
 * then fills the table and then the slots. Each is filled either from a packed big-endian byte
 * array or, when that input is empty, from built-in defaults that "color-N" and "gradient-N-…"
 * properties can override. Where a short stream does not reach an entry and a fallback is defined
 * for it, that entry takes the same default. Int getters read one table index through getValue,
 * which applies ColorUtils.adjust in binary mode, and setters write single raw entries.
 */
package app.customization;

import app.style.ColorPair;

import app.dispatch.AttributeSource;

import app.client.PropertiesStore;

import app.error.AppException;

import app.style.StyleState;

import app.imagecodec.ColorUtils;

import app.util3.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds the state required to render themed components, including colors
 * and gradient definitions.
 */
public class ThemeColors implements StyleState {
    /**
     * Holds 91 raw entries, indexed 0 to 90. loadColor takes its index as a byte, and every index
     * here fits in the 0 to 127 range a byte holds without turning negative. The final modifier
     * fixes only the array reference; because the field is public, any code can change entries
     * directly and bypass the setters.
     */
    public final int[] colors = new int[91];

    /**
     * Gradient slots 0 to 4. The getters map slot 0 to primary, 1 to shadow, 2 to highlight, 3 to
     * secondary and 4 to getFooterBackground.
     */
    public final ColorPair[] gradients = new ColorPair[5];

    /**
     * May be null, in which case each property lookup passes null to ColorUtils.parseColor along
     * with the default. When it is not null it must be a PropertiesStore, because loadColor and
     * loadGradient cast it and would otherwise throw ClassCastException.
     */
    public final AttributeSource attributes;

    /**
     * When true, getValue passes each stored entry through ColorUtils.adjust, and every ColorPair
     * built here receives true as its last argument. The flag is fixed at construction, so a value
     * written by a setter is adjusted only when it is read back.
     */
    public final boolean binary;

    /**
     * The bytes in cInd and gInd are consumed during construction, and no reference to either
     * array is kept. A failing colour stream surfaces as AppException 415, and so does failing to
     * open the gradient stream.
     */
    public ThemeColors(byte[] cInd,
            byte[] gInd,
            AttributeSource attrSrc,
            boolean bin) {
        // Both assignments must come before the loads. A final field read before it is assigned
        // holds its default value, so every property override would be skipped and each ColorPair
        // would be built with false.
        this.attributes = attrSrc;
        this.binary = bin;

        loadColors(cInd);
        loadGradients(gInd);
    }

    /**
     * Returns the raw entry, or ColorUtils.adjust of it in binary mode, and never changes the
     * stored entry. An index outside 0 to 90 throws ArrayIndexOutOfBoundsException. Each getter
     * below that reads the table goes through this method, either directly or via another getter.
     */
    public final int getValue(int idx) {
        int result = colors[idx];
        return this.binary ? ColorUtils.adjust(result) : result;
    }

    /**
     * Looks up the property named "color-" followed by the index in decimal; for example, index 7
     * gives "color-7". It stores ColorUtils.parseColor of that string, with defaultRgb as the
     * second argument, replacing whatever the entry held.
     */
    public final void loadColor(byte index, int defaultRgb) {
        String value = attributes == null ? null :
                ((PropertiesStore) attributes).getProperty("color-" + index, null);

        colors[index] = ColorUtils.parseColor(value, defaultRgb);
    }

    /**
     * Fills the table in one of two ways. With empty input, each index gets its default, which a
     * property can override. Otherwise the bytes are read as consecutive 4-byte big-endian ints,
     * one per index in ascending order, and any bytes past the 364th are ignored.
     */
    public void loadColors(byte[] ind) {
        if (StringUtils2.isEmpty(ind)) {
            // Every index from 0 to 90 is set here by a call that checks its property, so with
            // empty input each entry can be customised without a stream.
            loadColor((byte) 0, 16776960);
            loadColor((byte) 1, 16711680);
            loadColor((byte) 2, 0);
            loadColor((byte) 3, 3355443);
            loadColor((byte) 4, 8750469);
            loadColor((byte) 5, 13948116);
            loadColor((byte) 6, 13948116);
            loadColor((byte) 7, 16755200);
            loadColor((byte) 8, 3355443);
            loadColor((byte) 9, 16552448);
            loadColor((byte) 10, 13948116);
            loadColor((byte) 11, 10804818);
            loadColor((byte) 12, 8750469);
            loadColor((byte) 13, 13948116);
            loadColor((byte) 14, 3355443);
            loadColor((byte) 15, 13948116);
            loadColor((byte) 16, 3355443);
            loadColor((byte) 17, 14630148);
            loadColor((byte) 18, 16777215);
            loadColor((byte) 19, 15723503);
            loadColor((byte) 20, 13948116);
            loadColor((byte) 21, 16711680);
            loadColor((byte) 22, 0);
            loadColor((byte) 23, 16755200);
            loadColor((byte) 24, 13948116);
            loadColor((byte) 25, 16755200);
            loadColor((byte) 26, 13948116);
            loadColor((byte) 27, 13948116);
            loadColor((byte) 28, 13948116);
            loadColor((byte) 29, 8750469);
            loadColor((byte) 30, 13948116);
            loadColor((byte) 31, 13948116);
            loadColor((byte) 32, 13092807);
            loadColor((byte) 33, 13948116);
            loadColor((byte) 34, 8750469);
            loadColor((byte) 35, 16777215);
            loadColor((byte) 36, 11382189);
            loadColor((byte) 37, 11382189);
            loadColor((byte) 38, 11382189);
            loadColor((byte) 39, 0);
            loadColor((byte) 40, 8750469);
            loadColor((byte) 41, 12566463);
            loadColor((byte) 42, 15132390);
            loadColor((byte) 43, 13421772);
            loadColor((byte) 44, 13421772);
            loadColor((byte) 45, 13421772);
            loadColor((byte) 46, 13948116);
            loadColor((byte) 47, 16119285);
            loadColor((byte) 48, 7368816);
            loadColor((byte) 49, 0);
            loadColor((byte) 50, 7368816);
            loadColor((byte) 51, 255);
            loadColor((byte) 52, 16711680);
            loadColor((byte) 53, 1544933);
            loadColor((byte) 54, 11579568);
            loadColor((byte) 55, 15592941);
            loadColor((byte) 56, 12632256);
            loadColor((byte) 57, 16552448);
            loadColor((byte) 58, 0);
            loadColor((byte) 59, 11382189);
            loadColor((byte) 60, 7369073);
            loadColor((byte) 61, 11382189);
            loadColor((byte) 62, 15645224);
            loadColor((byte) 63, 11382189);
            loadColor((byte) 64, 11382189);
            loadColor((byte) 65, 0);
            loadColor((byte) 66, 16119285);
            loadColor((byte) 67, 7369073);
            loadColor((byte) 68, 14737632);
            loadColor((byte) 69, 3355443);
            loadColor((byte) 70, 3355443);
            loadColor((byte) 71, 11382189);
            loadColor((byte) 72, 13948116);
            loadColor((byte) 73, 13948116);
            loadColor((byte) 74, 10658466);
            loadColor((byte) 75, 14408667);
            loadColor((byte) 76, 11382189);
            loadColor((byte) 77, 10658466);
            loadColor((byte) 78, 7369073);
            loadColor((byte) 79, 10658466);
            loadColor((byte) 80, 16777215);
            loadColor((byte) 81, 14737632);
            loadColor((byte) 82, 10658466);
            loadColor((byte) 83, 16711680);
            loadColor((byte) 84, 3355443);
            loadColor((byte) 85, 7369073);
            loadColor((byte) 86, 16711680);
            loadColor((byte) 87, 16711680);
            loadColor((byte) 88, 8750469);
            loadColor((byte) 89, 16777215);
            loadColor((byte) 90, 16711680);
        } else {
            // This try covers both creating the stream and the whole loop, so anything escaping
            // the per-index fallback is wrapped at the end.
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(ind);

                DataInputStream dis = new DataInputStream(bais);

                // Once a read fails, the stream is at its end, so every later index fails as well.
                // Worked example: an 84-byte array yields 21 ints for indices 0 to 20, and indices
                // 21 to 90 then each take their default. With a 90-byte array, indices 0 to 21 are
                // filled, and index 22's readInt consumes the last two bytes before failing.
                for (int index = 0; index < colors.length; index++) {
                    try {
                        // A value read from the stream is stored as is, and no property is
                        // consulted for that index.
                        colors[index] = dis.readInt();
                    } catch (Exception e) {
                        // Missing entries from index 21 on fall back to their defaults
                        byte b = (byte) index;
                        // Only indices 21 to 90 have a case; a failed read at 0 to 20 matches no
                        // case and keeps the entry's current value, which is 0 in a fresh table.
                        // The default in each case equals the one the empty-input branch uses for
                        // that index.
                        switch (index) {
                            case 21:
                                // loadColor still checks the matching "color-N" property, so a
                                // property can replace a value the stream lacks but not one the
                                // stream supplied.
                                loadColor(b, 16711680);
                                break;
                            case 22:
                                loadColor(b, 0);
                                break;
                            case 23:
                                loadColor(b, 16755200);
                                break;
                            case 24:
                                loadColor(b, 13948116);
                                break;
                            case 25:
                                loadColor(b, 16755200);
                                break;
                            case 26:
                                loadColor(b, 13948116);
                                break;
                            case 27:
                                loadColor(b, 13948116);
                                break;
                            case 28:
                                loadColor(b, 13948116);
                                break;
                            case 29:
                                loadColor(b, 8750469);
                                break;
                            case 30:
                                loadColor(b, 13948116);
                                break;
                            case 31:
                                loadColor(b, 13948116);
                                break;
                            case 32:
                                loadColor(b, 13092807);
                                break;
                            case 33:
                                loadColor(b, 13948116);
                                break;
                            case 34:
                                loadColor(b, 8750469);
                                break;
                            case 35:
                                loadColor(b, 16777215);
                                break;
                            case 36:
                                loadColor(b, 11382189);
                                break;
                            case 37:
                                loadColor(b, 11382189);
                                break;
                            case 38:
                                loadColor(b, 11382189);
                                break;
                            case 39:
                                loadColor(b, 0);
                                break;
                            case 40:
                                loadColor(b, 8750469);
                                break;
                            case 41:
                                loadColor(b, 12566463);
                                break;
                            case 42:
                                loadColor(b, 15132390);
                                break;
                            case 43:
                                loadColor(b, 13421772);
                                break;
                            case 44:
                                loadColor(b, 13421772);
                                break;
                            case 45:
                                loadColor(b, 13421772);
                                break;
                            case 46:
                                loadColor(b, 13948116);
                                break;
                            case 47:
                                loadColor(b, 16119285);
                                break;
                            case 48:
                                loadColor(b, 7368816);
                                break;
                            case 49:
                                loadColor(b, 0);
                                break;
                            case 50:
                                loadColor(b, 7368816);
                                break;
                            case 51:
                                loadColor(b, 255);
                                break;
                            case 52:
                                loadColor(b, 16711680);
                                break;
                            case 53:
                                loadColor(b, 1544933);
                                break;
                            case 54:
                                loadColor(b, 11579568);
                                break;
                            case 55:
                                loadColor(b, 15592941);
                                break;
                            case 56:
                                loadColor(b, 12632256);
                                break;
                            case 57:
                                loadColor(b, 16552448);
                                break;
                            case 58:
                                loadColor(b, 0);
                                break;
                            case 59:
                                loadColor(b, 11382189);
                                break;
                            case 60:
                                loadColor(b, 7369073);
                                break;
                            case 61:
                                loadColor(b, 11382189);
                                break;
                            case 62:
                                loadColor(b, 15645224);
                                break;
                            case 63:
                                loadColor(b, 11382189);
                                break;
                            case 64:
                                loadColor(b, 11382189);
                                break;
                            case 65:
                                loadColor(b, 0);
                                break;
                            case 66:
                                loadColor(b, 16119285);
                                break;
                            case 67:
                                loadColor(b, 7369073);
                                break;
                            case 68:
                                loadColor(b, 14737632);
                                break;
                            case 69:
                                loadColor(b, 3355443);
                                break;
                            case 70:
                                loadColor(b, 3355443);
                                break;
                            case 71:
                                loadColor(b, 11382189);
                                break;
                            case 72:
                                loadColor(b, 13948116);
                                break;
                            case 73:
                                loadColor(b, 13948116);
                                break;
                            case 74:
                                loadColor(b, 10658466);
                                break;
                            case 75:
                                loadColor(b, 14408667);
                                break;
                            case 76:
                                loadColor(b, 11382189);
                                break;
                            case 77:
                                loadColor(b, 10658466);
                                break;
                            case 78:
                                loadColor(b, 7369073);
                                break;
                            case 79:
                                loadColor(b, 10658466);
                                break;
                            case 80:
                                loadColor(b, 16777215);
                                break;
                            case 81:
                                loadColor(b, 14737632);
                                break;
                            case 82:
                                loadColor(b, 10658466);
                                break;
                            case 83:
                                loadColor(b, 16711680);
                                break;
                            case 84:
                                loadColor(b, 3355443);
                                break;
                            case 85:
                                loadColor(b, 7369073);
                                break;
                            case 86:
                                loadColor(b, 16711680);
                                break;
                            case 87:
                                loadColor(b, 16711680);
                                break;
                            case 88:
                                loadColor(b, 8750469);
                                break;
                            case 89:
                                loadColor(b, 16777215);
                                break;
                            case 90:
                                loadColor(b, 16711680);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Also catches exceptions thrown by loadColor inside the inner catch, and rethrows
                // them as AppException with code 415 and this object. Entries set before the
                // failure keep their values.
                throw new AppException((short) 415, this, ex);
            }
        }
    }

    /**
     * Builds one gradient slot from three properties; slot 2, for example, reads
     * "gradient-2-start", "gradient-2-end" and "gradient-2-orientation". Start and end go through
     * ColorUtils.parseColor with defaultRgb[0] and defaultRgb[1] as the fallbacks, so defaultRgb
     * needs at least two entries. The index must be 0 to 4, or the final store throws.
     */
    public final void loadGradient(byte index, int[] defaultRgb) {
        String startValue = attributes == null ? null :
                ((PropertiesStore) attributes).getProperty("gradient-" + index + "-start", null);

        int startColor = ColorUtils.parseColor(startValue, defaultRgb[0]);

        String endValue = attributes == null ? null :
                ((PropertiesStore) attributes).getProperty("gradient-" + index + "-end", null);

        int endColor = ColorUtils.parseColor(endValue, defaultRgb[1]);

        String orientationStr = attributes == null ? null :
                ((PropertiesStore) attributes).getProperty("gradient-" + index + "-orientation", null);

        // Orientation stays 0 when the property is absent.
        byte orientation = 0;

        if (orientationStr != null) {
            try {
                // Byte.parseByte accepts only an optional sign and decimal digits within -128 to
                // 127. Text such as "x", "1.5", "300" or an empty string throws
                // NumberFormatException and ends in the catch below.
                orientation = Byte.parseByte(orientationStr);

                // Only 0, 1 and 2 are kept. A parsed value such as 7 is reset and then thrown into
                // the same catch that handles unparsable text, so every bad value ends as 0 and
                // nothing escapes this method.
                if (orientation != 0 &&
                        orientation != 1 && orientation != 2) {
                    orientation = 0;

                    throw new Exception();
                }
            } catch (Exception exception) {
                orientation = 0;
            }
        }

        // Replaces whatever the slot held, using the binary flag that was fixed at construction.
        gradients[index] = new ColorPair(startColor, endColor, orientation,
                this.binary);
    }

    /**
     * Fills all five slots. With empty input, each slot takes its default, which properties can
     * override. Otherwise the input is read as 9-byte records: two big-endian ints for start and
     * end, then one signed byte for orientation. A full stream is therefore 45 bytes, and any
     * bytes after that are ignored.
     */
    public void loadGradients(byte[] ind) {
        if (StringUtils2.isEmpty(ind)) {
            // One array is reused for all five defaults. This works because loadGradient reads the
            // entries during the call and keeps no reference to the array.
            int[] rgbValues = new int[3];

            rgbValues[0] = 16755200;
            rgbValues[1] = 16755200;
            rgbValues[2] = 0;

            loadGradient((byte) 0, rgbValues);

            rgbValues[0] = 16777215;
            rgbValues[1] = 16777215;
            rgbValues[2] = 0;

            loadGradient((byte) 1, rgbValues);

            rgbValues[0] = 0;
            rgbValues[1] = 0;
            rgbValues[2] = 0;

            loadGradient((byte) 2, rgbValues);

            rgbValues[0] = 16777215;
            rgbValues[1] = 16777215;
            rgbValues[2] = 0;

            loadGradient((byte) 3, rgbValues);

            rgbValues[0] = 16755200;
            rgbValues[1] = 16755200;
            rgbValues[2] = 0;

            loadGradient((byte) 4, rgbValues);
        } else {
            DataInputStream dis;

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(ind);

                dis = new DataInputStream(bais);
            } catch (Exception ex) {
                // Only stream creation is wrapped here. An exception thrown by loadGradient inside
                // the loop's catch leaves this method as it is, not as AppException.
                throw new AppException((short) 415, this, ex);
            }

            // A failed read falls back to that slot's default from the empty-input branch, which a
            // property can override. A read that fails partway has already
            // consumed bytes, and the stream then stays at its end, so every later slot fails as
            // well. Stream orientations are passed through without the 0 to 2 check that
            // properties get.
            for (int index = 0; index < gradients.length; index++) {
                // All three reads must succeed before the slot is written, so a slot is never
                // built from part of a record; a failure in any of them sends the whole slot to
                // its fallback.
                try {
                    int startColor = dis.readInt();
                    int endColor = dis.readInt();

                    byte orientation = dis.readByte();

                    gradients[index] = new ColorPair(startColor,
                            endColor, orientation, binary);
                } catch (Exception exception) {
                    // Slots 0 and 4 get 16755200, slot 2 gets 0, and slots 1 and 3 fall through to
                    // 16777215. Worked example: a 20-byte array fills slots 0 and 1 from 18 bytes;
                    // slot 2's first readInt then consumes the last 2 bytes and fails, and slots
                    // 2, 3 and 4 take these values.
                    int rgb = index == 0 || index == 4 ? 16755200 : index == 2 ? 0 : 16777215;
                    loadGradient((byte) index, new int[] {rgb, rgb, 0});
                }
            }
        }
    }

    @Override
    public int getCornerRadius() {
        // Index 32 is also written by setColor32. In binary mode the value returned can differ
        // from the value that was set.
        return this.getValue(32);
    }

    public int getColor89() {
        return this.getValue(89);
    }

    /**
     * Each setter stores its value as given, with no ColorUtils.adjust and no property lookup. A
     * later loadColors call overwrites it.
     */
    public void setColor87(int v) {
        this.colors[87] = v;
    }

    @Override
    public int getElevation() {
        return this.getValue(10);
    }

    @Override
    public int getOffsetX() {
        return this.getValue(22);
    }

    @Override
    public int getSteps() {
        return this.getValue(83);
    }

    @Override
    public int getBrightness() {
        return this.getValue(82);
    }

    @Override
    public int getSeed() {
        return this.getValue(76);
    }

    @Override
    public int getStartX() {
        // Delegates to getLevel, so getStartX, getBorderWidth and getLevel all return index 5.
        return this.getLevel();
    }

    @Override
    public int getBorderWidth() {
        return this.getLevel();
    }

    @Override
    public int getDialogScrollbarColor() {
        // Reads index 87, the entry that setColor87 writes.
        return this.getValue(87);
    }

    @Override
    public int getPhase() {
        return this.getValue(81);
    }

    @Override
    public int getRadius() {
        return this.getValue(28);
    }

    @Override
    public int getSaturation() {
        return this.getValue(72);
    }

    public int getRowHeight() {
        return this.getValue(71);
    }

    public void setColor37(int v) {
        this.colors[37] = v;
    }

    public void setColor20(int v) {
        this.colors[20] = v;
    }

    @Override
    public int getEndX() {
        return this.getValue(23);
    }

    @Override
    public int getEndY() {
        // Returns index 6 through getOffsetY, the same entry that getBottomPadding reads.
        return this.getOffsetY();
    }

    @Override
    public int getFrame() {
        return this.getValue(85);
    }

    @Override
    public int getMinWidth() {
        // getMinWidth, getStrokeWidth and getWeight all return index 9.
        return this.getWeight();
    }

    @Override
    public int getStrokeWidth() {
        return this.getWeight();
    }

    @Override
    public int getStrokeHeight() {
        return this.getValue(20);
    }

    @Override
    public int getContrast() {
        return this.getValue(73);
    }

    @Override
    public int getWeight() {
        return this.getValue(9);
    }

    @Override
    public int getLineSpacing() {
        // getLineSpacing, getStartY and getBorderStyle all return index 3 through getColor3, so
        // setColor3 changes all three.
        return this.getColor3();
    }

    @Override
    public int getStartY() {
        return this.getColor3();
    }

    @Override
    public int getLeftPadding() {
        return this.getValue(12);
    }

    @Override
    public int getRightPadding() {
        // Index 64 is shared with getDefaultSize and written by setColor64.
        return this.getValue(64);
    }

    @Override
    public int getTopPadding() {
        // Returns index 4 through getColor4, the entry that setColor4 writes.
        return this.getColor4();
    }

    @Override
    public int getBottomPadding() {
        return this.getOffsetY();
    }

    @Override
    public int getGravity() {
        return this.getValue(30);
    }

    @Override
    public int getMaxWidth() {
        return this.getValue(21);
    }

    @Override
    public int getMaxHeight() {
        return this.getValue(31);
    }

    @Override
    public int getMinHeight() {
        return this.getValue(19);
    }

    @Override
    public int getCount() {
        return this.getValue(88);
    }

    @Override
    public int getSpacing() {
        return this.getValue(34);
    }

    @Override
    public int getIndex() {
        return this.getValue(33);
    }

    @Override
    public int getRotation() {
        return this.getValue(17);
    }

    @Override
    public int getOpacity() {
        return this.getValue(90);
    }

    @Override
    public int getBorderStyle() {
        return this.getColor3();
    }

    @Override
    public int getLevel() {
        return this.getValue(5);
    }

    @Override
    public int getOffsetY() {
        return this.getValue(6);
    }

    @Override
    public int getHue() {
        return this.getValue(18);
    }

    @Override
    public int getEdgeColor() {
        return this.getValue(68);
    }

    @Override
    public int getDepth() {
        return this.getValue(66);
    }

    public int getItemColor() {
        return this.getValue(70);
    }

    public void setColor53(int v) {
        this.colors[53] = v;
    }

    public void setColor64(int v) {
        this.colors[64] = v;
    }

    public int getColor86() {
        return this.getValue(86);
    }

    public void setColor54(int v) {
        this.colors[54] = v;
    }

    public void setColor34(int v) {
        this.colors[34] = v;
    }

    public int getItemHeightValue() {
        return this.getValue(74);
    }

    public void setColor38(int v) {
        this.colors[38] = v;
    }

    public void setColor35(int v) {
        this.colors[35] = v;
    }

    public int getItemWidthValue() {
        return this.getValue(75);
    }

    public void setColor11(int v) {
        this.colors[11] = v;
    }

    public void setColor33(int v) {
        this.colors[33] = v;
    }

    public int getValueColor() {
        return this.getValue(69);
    }

    public void setColor12(int v) {
        this.colors[12] = v;
    }

    public void setColor55(int v) {
        this.colors[55] = v;
    }

    public int getColumnCount() {
        return this.getValue(67);
    }

    public void setColor30(int v) {
        this.colors[30] = v;
    }

    public void setColor56(int v) {
        this.colors[56] = v;
    }

    @Override
    public int getUserInterfaceColor() {
        return this.getValue(7);
    }

    public void setColor31(int v) {
        this.colors[31] = v;
    }

    public void setColor62(int v) {
        this.colors[62] = v;
    }

    public int getDefaultColor() {
        return this.getValue(2);
    }

    public void setColor29(int v) {
        this.colors[29] = v;
    }

    public void setColor57(int v) {
        this.colors[57] = v;
    }

    public int getMaxValue() {
        return this.getValue(49);
    }

    public void setColor27(int v) {
        this.colors[27] = v;
    }

    public void setColor59(int v) {
        this.colors[59] = v;
    }

    public int getPrecision() {
        return this.getValue(51);
    }

    public void setColor28(int v) {
        this.colors[28] = v;
    }

    public void setColor58(int v) {
        this.colors[58] = v;
    }

    public int getLightColor() {
        return this.getValue(47);
    }

    public void setColor46(int v) {
        this.colors[46] = v;
    }

    public void setColor63(int v) {
        this.colors[63] = v;
    }

    public int getAlternateColor() {
        return this.getValue(48);
    }

    public void setColor65(int v) {
        this.colors[65] = v;
    }

    public void setColor60(int v) {
        this.colors[60] = v;
    }

    public int getMinValue() {
        return this.getValue(50);
    }

    public void setColor45(int v) {
        this.colors[45] = v;
    }

    public void setColor61(int v) {
        this.colors[61] = v;
    }

    public void setColor88(int v) {
        this.colors[88] = v;
    }

    @Override
    public int getAlignment() {
        return this.getValue(27);
    }

    @Override
    public int getBackgroundColor() {
        return this.getValue(35);
    }

    public void setColor89(int v) {
        this.colors[89] = v;
    }

    public int getGradient1Orientation() {
        // Reads gradient slot 1 through getShadowColor and returns that pair's getMixedColor
        // result, without calling getValue. After a successful construction, slot 1 always holds a
        // pair.
        return this.getShadowColor().getMixedColor();
    }

    public void setColor66(int v) {
        this.colors[66] = v;
    }

    public int getEditTextFontValue() {
        return this.getValue(55);
    }

    public void setColor79(int v) {
        this.colors[79] = v;
    }

    public int getItemTextFontValue() {
        return this.getValue(56);
    }

    public void setColor77(int v) {
        this.colors[77] = v;
    }

    @Override
    public int getDialogStyle() {
        return this.getValue(62);
    }

    public void setColor78(int v) {
        this.colors[78] = v;
    }

    public int getSecondaryFontValue() {
        return this.getValue(57);
    }

    public void setColor80(int v) {
        this.colors[80] = v;
    }

    public int getCellHeight() {
        return this.getValue(59);
    }

    public void setColor81(int v) {
        this.colors[81] = v;
    }

    public int getCellWidth() {
        return this.getValue(58);
    }

    public void setColor83(int v) {
        this.colors[83] = v;
    }

    public int getColor25() {
        return this.getValue(25);
    }

    public int getColor60() {
        return this.getValue(60);
    }

    public void setColor82(int v) {
        this.colors[82] = v;
    }

    public int getColor24() {
        return this.getValue(24);
    }

    public int getColor61() {
        return this.getValue(61);
    }

    public void setColor84(int v) {
        this.colors[84] = v;
    }

    public int getColor13() {
        return this.getValue(13);
    }

    public void setColor71(int v) {
        this.colors[71] = v;
    }

    public void setColor76(int v) {
        this.colors[76] = v;
    }

    @Override
    public int getFooterSeparatorStyle() {
        return this.getValue(43);
    }

    public void setColor25(int v) {
        this.colors[25] = v;
    }

    public void setColor72(int v) {
        this.colors[72] = v;
    }

    public int getColor41() {
        return this.getValue(41);
    }

    public void setColor24(int v) {
        this.colors[24] = v;
    }

    public void setColor73(int v) {
        this.colors[73] = v;
    }

    @Override
    public int getAccentColor() {
        return this.getValue(36);
    }

    public void setColor13(int v) {
        this.colors[13] = v;
    }

    public void setColor70(int v) {
        this.colors[70] = v;
    }

    @Override
    public int getColor() {
        return this.getValue(14);
    }

    public void setColor42(int v) {
        this.colors[42] = v;
    }

    public void setColor85(int v) {
        this.colors[85] = v;
    }

    @Override
    public int getTextSize() {
        return this.getValue(8);
    }

    public void setColor43(int v) {
        this.colors[43] = v;
    }

    public void setColor86(int v) {
        this.colors[86] = v;
    }

    public int getColor42() {
        return this.getValue(42);
    }

    public int getColor44() {
        return this.getValue(44);
    }

    public void setColor41(int v) {
        this.colors[41] = v;
    }

    public int getColor39() {
        return this.getValue(39);
    }

    public void setColor36(int v) {
        this.colors[36] = v;
    }

    public void setColor74(int v) {
        this.colors[74] = v;
    }

    @Override
    public int getScrollbarColor() {
        return this.getValue(40);
    }

    public void setColor14(int v) {
        this.colors[14] = v;
    }

    public void setColor75(int v) {
        this.colors[75] = v;
    }

    public int getColor4() {
        return this.getValue(4);
    }

    public void setColor21(int v) {
        this.colors[21] = v;
    }

    public void setColor69(int v) {
        this.colors[69] = v;
    }

    public int getStepCount() {
        return this.getValue(52);
    }

    public void setColor32(int v) {
        this.colors[32] = v;
    }

    public void setColor68(int v) {
        this.colors[68] = v;
    }

    public int getColor3() {
        return this.getValue(3);
    }

    public void setColor9(int v) {
        this.colors[9] = v;
    }

    public void setColor67(int v) {
        this.colors[67] = v;
    }

    public int getColor37() {
        return this.getValue(37);
    }

    public void setColor8(int v) {
        this.colors[8] = v;
    }

    public void setColor23(int v) {
        this.colors[23] = v;
    }

    public int getActionColor() {
        return this.getValue(53);
    }

    public void setColor10(int v) {
        this.colors[10] = v;
    }

    public void setColor7(int v) {
        this.colors[7] = v;
    }

    public int getDefaultCount() {
        return this.getValue(54);
    }

    /** The colour an answer's item starts with when it gives none (a device answer's icon button). */
    public int getDefaultStart() {
        return this.getValue(63);
    }

    /** The second colour of an answer's item when it gives none. */
    public int getDefaultSize() {
        return this.getValue(64);
    }

    public void setColor1(int v) {
        this.colors[1] = v;
    }

    public void setColor17(int v) {
        this.colors[17] = v;
    }

    public int getColor38() {
        return this.getValue(38);
    }

    public void setColor0(int v) {
        this.colors[0] = v;
    }

    public void setColor22(int v) {
        this.colors[22] = v;
    }

    public int getColor29() {
        return this.getValue(29);
    }

    public void setColor44(int v) {
        this.colors[44] = v;
    }

    public void setColor2(int v) {
        this.colors[2] = v;
    }

    public int getColor46() {
        return this.getValue(46);
    }

    public void setColor39(int v) {
        this.colors[39] = v;
    }

    public void setColor26(int v) {
        this.colors[26] = v;
    }

    public int getCellSpacing() {
        return this.getValue(65);
    }

    public void setColor40(int v) {
        this.colors[40] = v;
    }

    public void setColor49(int v) {
        this.colors[49] = v;
    }

    public int getColor45() {
        return this.getValue(45);
    }

    public void setColor4(int v) {
        this.colors[4] = v;
    }

    public void setColor51(int v) {
        this.colors[51] = v;
    }

    public void setColor52(int v) {
        this.colors[52] = v;
    }

    public void setColor47(int v) {
        this.colors[47] = v;
    }

    public int getColor79() {
        return this.getValue(79);
    }

    public void setColor6(int v) {
        this.colors[6] = v;
    }

    public void setColor48(int v) {
        this.colors[48] = v;
    }

    public int getColor77() {
        return this.getValue(77);
    }

    public void setColor5(int v) {
        this.colors[5] = v;
    }

    public void setColor50(int v) {
        this.colors[50] = v;
    }

    public int getColor78() {
        return this.getValue(78);
    }

    public void setColor15(int v) {
        this.colors[15] = v;
    }

    public void setColor90(int v) {
        this.colors[90] = v;
    }

    public int getHeaderColor() {
        return this.getValue(80);
    }

    public void setColor16(int v) {
        this.colors[16] = v;
    }

    public void setColor18(int v) {
        this.colors[18] = v;
    }

    public int getBaseType() {
        return this.getValue(84);
    }

    /**
     * Changes what getColor3, getLineSpacing, getStartY and getBorderStyle return.
     */
    public void setColor3(int v) {
        this.colors[3] = v;
    }

    public void setColor19(int v) {
        this.colors[19] = v;
    }

    /**
     * These getters return the stored ColorPair itself; a slot that a short stream never reached
     * holds its default pair.
     */
    @Override
    public ColorPair getFooterBackground() {
        return this.gradients[4];
    }

    @Override
    public ColorPair getPrimaryColor() {
        // In the empty-input branch, slot 0 has the same default start and end as slot 4.
        return this.gradients[0];
    }

    @Override
    public ColorPair getSecondaryColor() {
        return this.gradients[3];
    }

    @Override
    public ColorPair getHighlightColor() {
        return this.gradients[2];
    }

    @Override
    public ColorPair getShadowColor() {
        // Slot 1 is also the pair that getGradient1Orientation reads.
        return this.gradients[1];
    }
}
