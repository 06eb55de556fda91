/*
 * Subclasses fix an algorithm name and key length; init builds an encrypting JCE Cipher in ECB
 * mode without padding. After that, getBlockSize and processBlock work one whole block at a time.
 * Both need init first, because cipher stays null until then.
 */
package cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher run in the forward direction only, block by block, as the output feedback of
 * DecryptSuccess and the push and datagram packets need. Each kind names its algorithm and key
 * length.
 */
public abstract class CipherSpec {

	public final String algorithm;
	public final int keyLength;
	public Cipher cipher;

	protected CipherSpec(String algorithm, int keyLength) {
		this.algorithm = algorithm;
		this.keyLength = keyLength;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void init(byte[] key) {
		try {
			// A fresh Cipher on each init, so calling init again switches the key.
			cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
		} catch (Exception e) {
			// Any failure, including a key length the algorithm rejects, becomes an unchecked
			// exception naming the algorithm and key size but not the key bytes.
			throw new IllegalArgumentException(algorithm + " key of " + (key == null ? 0 : key.length) + " bytes", e);
		}
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	/** Encrypts one block of in at inOff into out at outOff and returns the block size. */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		try {
			// Exactly one block is passed: 16 bytes for AES, 8 for DESede and Blowfish. With no
			// padding, a whole block is returned at once.
			return cipher.update(in, inOff, getBlockSize(), out, outOff);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each block stands alone in ECB, so there is no state to clear. */
	public void reset() {
	}
}
