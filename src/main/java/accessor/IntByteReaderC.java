package accessor;

/**
 * Indexed int and byte getters, mixed into several composite readers.
 */
public interface IntByteReaderC { int getExtraInt(int idx); byte getExtraByte(int idx);

    // The text drawn on a chart, trend, detail or dial list item.
    default byte getTextSize(int idx) { return getExtraByte(idx); }

    default int getCanvasTextOffset(int idx) { return getExtraInt(idx); }
}
