package app.crypto;

import app.crypto.keys.SecretProvider;
import app.directions.DirectionsException;

import com.facebook.crypto.CryptoConfig;

/**
 * GCM params with some checks.
 */
public class CipherParams implements SecretProvider {

	public final int cipherId;
	public final SecretProvider delegate;

	public CipherParams(SecretProvider delegate, int cipherId) {
		this.delegate = delegate;
		this.cipherId = cipherId;
	}

	@Override
	public byte[] getIv() throws DirectionsException {
		byte[] iv = delegate.getIv();
		config(cipherId);
		// The IV must be exactly 12 bytes; any other length throws IllegalStateException.
		checkLength(iv, 12, "IV");

		return iv;
	}

	@Override
	public byte[] getKey() throws DirectionsException {
		byte[] key = delegate.getKey();
		// The expected key length comes from the configuration of this cipher id, so a delegate key of
		// another length is rejected here.
		checkLength(key, config(cipherId).keyLength, "Key");

		return key;
	}

	/**
	 * The Conceal configuration with the given cipher id (1: 128-bit key, 2: 256-bit key).
	 */
	public static CryptoConfig config(int cipherId) {
		for (CryptoConfig config : CryptoConfig.values()) {
			if (config.cipherId == cipherId) {
				return config;
			}
		}
		throw new IllegalStateException("Unknown cipher ID " + cipherId);
	}

	/**
	 * Throws rather than truncating or padding, so a wrong-sized secret never reaches the cipher.
	 */
	public final void checkLength(byte[] bytes, int expectedLength, String type) {
		if (bytes.length != expectedLength)
			throw new IllegalStateException(type + " should be " + expectedLength + " "
				+ "bytes long but is " + bytes.length);
	}

}
