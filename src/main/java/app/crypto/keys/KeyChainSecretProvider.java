/*
 * Supplies the cipher key and a per-file IV from Conceal's key chain, which is backed by shared
 * preferences. Each key chain failure is turned into a DirectionsException that carries only the
 * failure's message.
 */
package app.crypto.keys;

import android.content.Context;

import app.directions.DirectionsException;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

/**
 * The file cipher's key, kept in the application's shared preferences by Conceal's key chain,
 * and a fresh IV from it for each file.
 */
public class KeyChainSecretProvider implements SecretProvider {

	public final KeyChain keyChain;

	public KeyChainSecretProvider(Context context) {
		// The key chain is built once for each provider, over the given Android context.
		this.keyChain = new SharedPrefsBackedKeyChain(context);
	}

	@Override
	public byte[] getKey() throws DirectionsException {
		try {
			return keyChain.getCipherKey();
		} catch (KeyChainException e) {
			throw new DirectionsException(e.getMessage());
		}
	}

	@Override
	public byte[] getIv() throws DirectionsException {
		try {
			// Each call asks the key chain for a new IV rather than reusing one.
			return keyChain.getNewIV();
		} catch (KeyChainException e) {
			throw new DirectionsException(e.getMessage());
		}
	}
}
