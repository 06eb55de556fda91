package app.masterdata;

/**
 * An incremental digest: bytes are fed with k, m and l, and a writes the result and resets it.
 * The digests, keyed hashes and checksum buffers of the buffer package extend it.
 */
public abstract class IncrementalDigest {

	/** Writes the result into out at off, resets, and returns the number of bytes written. */
	public abstract int a(byte[] out, int off);

	/** The length of the result in bytes. */
	public abstract int d();

	/** Starts over. */
	public abstract void i();

	public abstract void k(byte in);

	public abstract void m(byte[] in, int off, int len);

	public void l(byte[] in) {
		m(in, 0, in.length);
	}

	/** The result as a new array; resets like a. */
	public byte[] c() {
		byte[] out = new byte[d()];
		a(out, 0);
		return out;
	}
}
