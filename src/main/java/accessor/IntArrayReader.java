package accessor;

/**
 * Adds a byte, a count and an int array by index to five inherited readers.
 */
public interface IntArrayReader extends ValueReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader { byte getArrayByte(int idx); int getArrayCount(int idx); int[] getIntArray(int idx); }
