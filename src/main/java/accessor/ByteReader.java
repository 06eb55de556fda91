/*
 * Reads one byte for an item index through getByte.
 */
package accessor;

public interface ByteReader { byte getByte(int idx); }
