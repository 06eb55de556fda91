package accessor;

/**
 * Adds paired float and text getters by index on top of the shared primitive reader set.
 */
public interface FloatStringReader extends PrimitiveReader, IntByteTripleReader, MultiTypeReader, StringBooleanReader, IntByteReaderC { float getFirstFloat(int idx); float getSecondFloat(int idx); String getFirstText(int idx); String getSecondText(int idx); }
