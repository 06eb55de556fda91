/*
 * Selects SHA-256 through Digest's named constructor; getDigestSize returns 32.
 */
package buffer;

/**
 * SHA-256 digest (32 bytes), the base of the keyed hashes that stretch stored keys.
 */
public class HashDigest extends Digest {

	public HashDigest() {
		super("SHA-256");
	}
}
