/*
 * Holds the native library, key source and configuration version used by CipherStreamFactory. It
 * feeds a file header into a GCM cipher as additional authenticated data.
 */
package app.crypto;

import app.crypto.keys.SecretProvider;

import com.facebook.crypto.cipher.NativeGCMCipher;
import com.facebook.crypto.cipher.NativeGCMCipherException;
import com.facebook.crypto.util.NativeCryptoLibrary;

/**
 * Authenticates the file header as additional data of the AES-GCM cipher.
 */
public class HeaderAuthenticator {

	public final int version;

	public final SecretProvider source;
	public final NativeCryptoLibrary cryptoConfig;

	public HeaderAuthenticator(NativeCryptoLibrary cryptoConfig, SecretProvider source, int version) {
		this.cryptoConfig = cryptoConfig;
		this.source = source;
		this.version = version;
	}

	/**
	 * Adds the version byte, then the cipher id, then the password bytes. Both directions call
	 * this in the same order, so any changed byte changes the authenticated data.
	 */
	public final void authenticateHeader(NativeGCMCipher cipher, byte fileVersion, byte cipherId,
									byte[] serializedChainParams) throws NativeGCMCipherException {
		cipher.updateAad(new byte[]{fileVersion}, 1);
		cipher.updateAad(new byte[]{cipherId}, 1);
		cipher.updateAad(serializedChainParams, serializedChainParams.length);
	}

}
