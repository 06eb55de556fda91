package accessor;

/**
 * Two ints and one byte by index.
 */
public interface IntByteTripleReader { int getFirstInt(int idx); int getSecondInt(int idx); byte getTripleByte(int idx);

    // The gauge of a trend or detail list item.
    default int getTrackColor(int idx) { return getFirstInt(idx); }

    default int getArcColor(int idx) { return getSecondInt(idx); }

    default byte getStrokeWidth(int idx) { return getTripleByte(idx); }
}
