/*
 * Bundles seven readers, adding no members; isEnabled comes from BooleanReader.
 */
package accessor;

public interface MixedReader extends ValueReader, ByteStringReader, ByteStringValueReader, ByteStringObjectReader, BooleanQueryReader, StringArrayReader, BooleanReader {}
