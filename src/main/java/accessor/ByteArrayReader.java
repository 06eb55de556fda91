package accessor;

/**
 * getHeaderByte takes no index, while getIntValues is indexed.
 */
public interface ByteArrayReader extends ValueReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader { byte getHeaderByte(); int[] getIntValues(int idx); }
