package app.crypto;

import androidx.recyclerview.widget.m_2;

import app.crypto.keys.SecretProvider;
import app.directions.DirectionsException;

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
		m_2.b(cipherId);
		// The IV must be exactly 12 bytes; any other length throws IllegalStateException.
		checkLength(iv, 12, "IV");

		return iv;
	}

	@Override
	public byte[] getKey() throws DirectionsException {
		byte[] key = delegate.getKey();
		// The expected key length comes from m_2.c for this cipher id, so a delegate key of
		// another length is rejected here.
		checkLength(key, m_2.c(cipherId), "Key");

		return key;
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
