/*
 * Reads one byte for an item index through getIndexByte.
 */
package accessor;

public interface ByteIndexReader { byte getIndexByte(int idx); }
