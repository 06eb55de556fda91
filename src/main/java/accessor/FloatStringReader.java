/*
 * Names a list item's range as defaults: min and max floats, two texts, and a unit read from
 * StringBooleanReader.
 */
package accessor;

public interface FloatStringReader extends PrimitiveReader, IntByteTripleReader, MultiTypeReader, StringBooleanReader, IntByteReaderC { float getFirstFloat(int idx); float getSecondFloat(int idx); String getFirstText(int idx); String getSecondText(int idx);

    // The range of a detail list item.
    default float getMinValue(int idx) { return getFirstFloat(idx); }

    default float getMaxValue(int idx) { return getSecondFloat(idx); }

    default String getMaxDescription(int idx) { return getFirstText(idx); }

    default String getMaxValueText(int idx) { return getSecondText(idx); }

    /**
     * The unit's flag and text come from StringBooleanReader's getters for the same idx, not from
     * this interface.
     */
    default boolean hasUnit(int idx) { return getBooleanValue(idx); }

    default String getUnit(int idx) { return getStringValue(idx); }
}
