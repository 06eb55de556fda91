/*
 * Stretches a seed into key bytes of any length with a MacInit keyed by an iteration count and a
 * key array. init must run before generate, because mac is null until then and blockLength is
 * taken from its digest size.
 */
package app.random;

import app.masterdata.IncrementalDigest;

import buffer.MacInit;

/**
 * Produces key bytes of any length by chaining digest blocks.
 */
public class KeyStreamGenerator {

	public final IncrementalDigest prototype;

	public int blockLength;
	public IncrementalDigest mac;

	public byte[] seed;

	public KeyStreamGenerator(IncrementalDigest prototype) {
		this.mac = null;
		this.prototype = prototype;
	}

	/**
	 * With a 32-byte digest and length 40, block 1 is mac(seed) and gives all 32 bytes. Block 2 is
	 * mac(block1 || seed) and gives its first 8 bytes.
	 */
	public byte[] generate(int length) {
		byte[] block = new byte[blockLength];
		byte[] key = new byte[length];
		mac.reset();
		for (int pos = 0, remainingLength = length; ; ) {
			// The seed is appended to each block, after the previous block on every block but the
			// first.
			mac.update(seed, 0, seed.length);
			mac.doFinal(block, 0);

			int toCopy = remainingLength > blockLength ? blockLength : remainingLength;
			System.arraycopy(block, 0, key, pos, toCopy);

			pos += toCopy;
			remainingLength -= toCopy;
			if (remainingLength > 0) {
				mac.reset();
				mac.update(block, 0, blockLength);
			} else {
				break;
			}
		}
		return key;
	}

	/**
	 * Replaces any earlier seed and MAC, so one generator can be re-initialised.
	 */
	public void init(byte[] seed, byte[] cipherKeyFileSFS, int iterations) {
		this.seed = seed;
		mac = new MacInit(prototype, iterations, cipherKeyFileSFS);
		blockLength = mac.getDigestSize();
	}
}
