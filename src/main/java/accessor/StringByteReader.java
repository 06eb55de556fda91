/*
 * Bundles six readers and adds a name text and name byte per index.
 */
package accessor;

public interface StringByteReader extends ByteStringValueReader, BooleanQueryReader, ObjectStringReader, BooleanIntReader, BooleanReader, StringBooleanPairReader { String getNameText(int idx); byte getNameByte(int idx); }
