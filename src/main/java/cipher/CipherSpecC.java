/*
 * Fixes CipherSpec to "DESede" and keyLength 24, giving 8-byte blocks.
 */
package cipher;

/**
 * Cipher mode 5: DESede with a 24-byte key.
 */
public class CipherSpecC extends CipherSpec {

	public CipherSpecC() {
		super("DESede", 24);
	}
}
