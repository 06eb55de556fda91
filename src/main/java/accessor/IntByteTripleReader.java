package accessor;

/**
 * Two ints and one byte by index.
 */
public interface IntByteTripleReader { int getFirstInt(int idx); int getSecondInt(int idx); byte getTripleByte(int idx); }
