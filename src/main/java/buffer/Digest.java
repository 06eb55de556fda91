/*
 * Wraps a java.security MessageDigest behind the IncrementalDigest calls. update feeds bytes,
 * doFinal writes the hash and returns its length, and reset starts over. The no-argument
 * constructor picks SHA-1, and subclasses pass another algorithm name. An unknown name becomes an
 * unchecked IllegalStateException.
 */
package buffer;

import app.masterdata.IncrementalDigest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest (20 bytes), used for the keyed checksums of synevels, replies and masterdata.
 * Taking the result resets it.
 */
public class Digest extends IncrementalDigest {

	public final MessageDigest md;

	public Digest() {
		this("SHA-1");
	}

	public Digest(String algorithm) {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int doFinal(byte[] out, int off) {
		// md.digest() also resets md for the next message. out needs getDigestSize bytes free from
		// off, or arraycopy throws.
		byte[] result = md.digest();
		System.arraycopy(result, 0, out, off, result.length);
		return result.length;
	}

	@Override
	public int getDigestSize() {
		return md.getDigestLength();
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public void update(byte in) {
		md.update(in);
	}

	@Override
	public void update(byte[] in, int off, int len) {
		md.update(in, off, len);
	}
}
