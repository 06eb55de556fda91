/*
 * Bundles list-item, image, value, string-flag and extra-text readers, adding no members.
 */
package accessor;

public interface CompositeQueryReader extends PrimitiveReader, ObjectBooleanReader, MultiTypeReader, StringBooleanReader, IntByteReaderC {}
