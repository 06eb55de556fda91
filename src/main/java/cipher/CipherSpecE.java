/*
 * Fixes CipherSpec to "Blowfish" and keyLength 16, giving 8-byte blocks.
 */
package cipher;

/**
 * Cipher mode 4: Blowfish with a 16-byte key.
 */
public class CipherSpecE extends CipherSpec {

	public CipherSpecE() {
		super("Blowfish", 16);
	}
}
