package accessor;

/**
 * Base for several composite readers; pulls in seven contracts and adds five indexed getters, with
 * two getters each returning boolean and byte.
 */
public interface PrimitiveReader extends ObjectStringByteReader, StringByteReaderB, TypedValueReader, ObjectRefReader, ByteKeyReader, BooleanQueryReader, StringBooleanPairReader { int getPrimitiveInt(int idx); boolean getPrimitiveFlag(int idx); byte getPrimitiveByte(int idx); boolean getPrimitiveState(int idx); byte getPrimitiveKind(int idx); }
