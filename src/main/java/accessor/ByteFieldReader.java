/*
 * Joins entry, float, item, int and pair readers with a per-index field-kind byte.
 */
package accessor;

public interface ByteFieldReader extends ByteStringValueReader, app.geometry.FloatLookup, ByteStringObjectReader, BooleanIntReader, StringBooleanPairReader { byte getFieldKind(int idx); }
