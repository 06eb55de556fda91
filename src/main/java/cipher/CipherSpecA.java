/*
 * Fixes CipherSpec to "AES" and keyLength 16, giving 16-byte blocks.
 */
package cipher;

/**
 * Cipher mode 1: AES with a 16-byte key.
 */
public class CipherSpecA extends CipherSpec {

	public CipherSpecA() {
		super("AES", 16);
	}
}
