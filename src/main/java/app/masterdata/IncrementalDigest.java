/*
 * Subclasses supply the single-byte and ranged update, doFinal and reset; the whole-array update
 * and digest are built on them, so any subclass gets both.
 */
package app.masterdata;

/**
 * An incremental digest: bytes are fed with update, and doFinal writes the result and resets it.
 * The digests, keyed hashes and checksum buffers of the buffer package extend it.
 */
public abstract class IncrementalDigest {

	/** Writes the result into out at off, resets, and returns the number of bytes written. */
	public abstract int doFinal(byte[] out, int off);

	/** The length of the result in bytes. */
	public abstract int getDigestSize();

	/** Starts over. */
	public abstract void reset();

	public abstract void update(byte in);

	public abstract void update(byte[] in, int off, int len);

	public void update(byte[] in) {
		update(in, 0, in.length);
	}

	/** The result as a new array; resets like doFinal. */
	public byte[] digest() {
		// Sized by getDigestSize, so doFinal must write no more than that many bytes.
		byte[] out = new byte[getDigestSize()];
		doFinal(out, 0);
		return out;
	}
}
