/*
 * Bundles list-item, byte-array and source/target readers; getThumbnail returns getRawObject's
 * result unchanged.
 */
package accessor;

public interface CompositeObjectReader extends PrimitiveReader, ByteArrayObjectReader, ObjectStringByteReader, StringByteReaderB {

    default Object getThumbnail(int idx) { return getRawObject(idx); }
}
