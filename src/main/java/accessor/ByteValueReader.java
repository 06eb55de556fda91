/*
 * Bundles the code, value and insets readers with no members of its own.
 */
package accessor;

public interface ByteValueReader extends ByteBoolIntReader, ValueReader, ObjectRefReader {}
