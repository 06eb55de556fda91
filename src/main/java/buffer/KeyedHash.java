/*
 * Buffers every update in data and hashes only in doFinal, so the salt can be put before the whole
 * input. The base digest is touched only inside doFinal and is reset there first, so state left in
 * it is not mixed in.
 */
package buffer;

import app.masterdata.IncrementalDigest;

import java.io.ByteArrayOutputStream;

/**
 * Iterated salted hash over a base digest: the result is the digest of salt and the fed bytes,
 * hashed again until the given number of rounds is reached. A null salt counts as empty.
 */
public class KeyedHash extends IncrementalDigest {

	public final IncrementalDigest digest;
	public final int iterations;
	public final byte[] salt;
	public final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public KeyedHash(IncrementalDigest digest, int iterations, byte[] salt) {
		this.digest = digest;
		this.iterations = iterations;
		this.salt = salt == null ? new byte[0] : salt;
	}

	@Override
	public int doFinal(byte[] out, int off) {
		digest.reset();
		digest.update(salt);
		digest.update(data.toByteArray());
		byte[] result = digest.digest();
		// The first hash counts as round one. With iterations 3 there are two more hashes, each of
		// the previous result alone without salt. With 0 or 1 there is a single hash.
		for (int round = 1; round < iterations; round++) {
			digest.update(result);
			result = digest.digest();
		}
		System.arraycopy(result, 0, out, off, result.length);
		// Only the buffered input is cleared; the salt and round count stay for the next message.
		reset();
		return result.length;
	}

	@Override
	public int getDigestSize() {
		return digest.getDigestSize();
	}

	@Override
	public void reset() {
		data.reset();
	}

	@Override
	public void update(byte in) {
		data.write(in);
	}

	@Override
	public void update(byte[] in, int off, int len) {
		data.write(in, off, len);
	}
}
