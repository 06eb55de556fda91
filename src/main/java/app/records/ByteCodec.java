/*
 * Declares a byte-array transform plus accessors for its mode, key and iv bytes.
 */
package app.records;

public interface ByteCodec
{
	public byte mode();

	public byte[] keyBytes();

	public byte[] ivBytes();

	public byte[] apply(byte[] data);
}
