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
	public int a(byte[] out, int off) {
		byte[] result = md.digest();
		System.arraycopy(result, 0, out, off, result.length);
		return result.length;
	}

	@Override
	public int d() {
		return md.getDigestLength();
	}

	@Override
	public void i() {
		md.reset();
	}

	@Override
	public void k(byte in) {
		md.update(in);
	}

	@Override
	public void m(byte[] in, int off, int len) {
		md.update(in, off, len);
	}

	public void reset() {
		i();
	}

	public void update(byte in) {
		k(in);
	}

	public void update(byte[] in) {
		l(in);
	}

	public byte[] digest() {
		return c();
	}

	public int doFinal(byte[] out, int off) {
		return a(out, off);
	}
}
