package accessor;

/**
 * Indexed int and byte getters, mixed into several composite readers.
 */
public interface IntByteReaderC { int getExtraInt(int idx); byte getExtraByte(int idx); }
