/*
 * Reads one byte for an item index through getOutByte.
 */
package accessor;

public interface ByteOutReader { byte getOutByte(int idx); }
