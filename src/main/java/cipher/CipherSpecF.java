/*
 * Fixes CipherSpec to "AES" and keyLength 32, giving 16-byte blocks.
 */
package cipher;

/**
 * Cipher mode 2: AES with a 32-byte key.
 */
public class CipherSpecF extends CipherSpec {

	public CipherSpecF() {
		super("AES", 32);
	}
}
