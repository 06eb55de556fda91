/*
 * Reads one key byte for an item index through getKeyByte.
 */
package accessor;

public interface ByteKeyReader { byte getKeyByte(int idx); }
