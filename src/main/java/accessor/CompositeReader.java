/*
 * Bundles list-item, gauge, value, string-flag and extra-text readers, adding no members.
 */
package accessor;

public interface CompositeReader extends PrimitiveReader, IntByteTripleReader, MultiTypeReader, StringBooleanReader, IntByteReaderC {}
