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
	public int a(byte[] out, int off) {
		digest.i();
		digest.l(salt);
		digest.l(data.toByteArray());
		byte[] result = digest.c();
		for (int round = 1; round < iterations; round++) {
			digest.l(result);
			result = digest.c();
		}
		System.arraycopy(result, 0, out, off, result.length);
		i();
		return result.length;
	}

	@Override
	public int d() {
		return digest.d();
	}

	@Override
	public void i() {
		data.reset();
	}

	@Override
	public void k(byte in) {
		data.write(in);
	}

	@Override
	public void m(byte[] in, int off, int len) {
		data.write(in, off, len);
	}
}
