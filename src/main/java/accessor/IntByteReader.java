package accessor;

/**
 * Adds an int and a byte per slot index to four inherited readers.
 */
public interface IntByteReader extends ValueReader, ObjectReader, ByteIndexReader, ObjectRefReader { int getSlotInt(int idx); byte getSlotByte(int idx); }
