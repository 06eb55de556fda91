/*
 * Fixes CipherSpec to "AES" and keyLength 24, giving 16-byte blocks.
 */
package cipher;

/**
 * Cipher mode 3: AES with a 24-byte key.
 */
public class CipherSpecD extends CipherSpec {

	public CipherSpecD() {
		super("AES", 24);
	}
}
