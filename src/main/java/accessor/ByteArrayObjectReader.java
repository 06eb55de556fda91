/*
 * Adds byte-array and raw-object getters to the index-byte and value readers.
 */
package accessor;

public interface ByteArrayObjectReader extends ByteIndexReader, ValueReader { byte[] getBytes(int idx); Object getRawObject(int idx); }
