/*
 * Joins entry, option, item and flag readers with a selected flag and byte per index.
 */
package accessor;

public interface ByteBooleanReader extends ByteStringValueReader, StringArrayReader, ByteStringObjectReader, BooleanQueryReader { boolean getSelectedFlag(int idx); byte getSelectedByte(int idx); }
