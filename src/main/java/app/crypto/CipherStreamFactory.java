/*
 * Wraps streams in AES-GCM using Conceal's NativeGCMCipher behind a header of version byte 1, the
 * cipher id byte and a 12-byte IV. The version, cipher id and password bytes are fed to the cipher
 * as additional authenticated data through HeaderAuthenticator. encrypt and decrypt therefore
 * write and read the header in the same order. The key and IV come from CipherParams with cipher
 * id 1, which checks their lengths.
 */
package app.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import app.crypto.keys.SecretProvider;
import app.crypto.streams.GcmInputStream;
import app.crypto.streams.GcmOutputStream;
import app.directions.DirectionsException;

import com.facebook.crypto.cipher.NativeGCMCipher;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is responsible on the creation of cipher streams.
 */
public class CipherStreamFactory {

	public final HeaderAuthenticator params;
	public final NativeCryptoLibrary cryptoConfig;

	@Deprecated
	public CipherStreamFactory(SecretProvider secretProvider, NativeCryptoLibrary cryptoConfig) {
		// The configuration version is 1, so every config lookup below resolves the cipher id 1
		// configuration.
		this.params = new HeaderAuthenticator(cryptoConfig,
			new CipherParams(secretProvider, 1), 1);
		this.cryptoConfig = cryptoConfig;
	}

	public InputStream decrypt(InputStream unencryptedInputStream, PasswordBytes password)
		throws IOException, CryptoInitializationException, DirectionsException {
		// At end of stream read() returns -1, which casts to byte -1 and fails the version check
		// below.
		byte cryptoVersion = (byte) unencryptedInputStream.read();
		byte cipherId = (byte) unencryptedInputStream.read();

		String versionMessage = "Unexpected crypto version " + cryptoVersion;
		if (cryptoVersion != 1)
			throw new IOException(versionMessage);

		boolean cipherMatches = cipherId == CipherParams.config(params.version).cipherId;
		String cipherMessage = "Unexpected cipher ID " + cipherId;
		if (!cipherMatches)
			throw new IOException(cipherMessage);

		CipherParams.config(params.version);
		byte[] iv = new byte[12];
		// readFully throws EOFException when fewer than 12 IV bytes follow the two header bytes.
		new DataInputStream(unencryptedInputStream).readFully(iv);

		NativeGCMCipher cipher = new NativeGCMCipher(params.cryptoConfig);
		cipher.decryptInit(params.source.getKey(), iv);
		// The header bytes are added only after the cipher is initialised and before any payload.
		// A different password or altered header therefore changes the authenticated data.
		params.authenticateHeader(cipher, cryptoVersion, cipherId, password.bytes);
		CipherParams.config(params.version);

		return new GcmInputStream(unencryptedInputStream, cipher, 16);
	}

	public OutputStream encrypt(OutputStream unencryptedOutputStream, PasswordBytes password,
								byte[] associatedHeader) throws IOException, CryptoInitializationException, DirectionsException {
		unencryptedOutputStream.write(1);
		unencryptedOutputStream.write(CipherParams.config(params.version).cipherId);

		// CipherParams rejects an IV that is not exactly 12 bytes.
		byte[] iv = params.source.getIv();
		NativeGCMCipher cipher = new NativeGCMCipher(params.cryptoConfig);
		cipher.encryptInit(params.source.getKey(), iv);
		// The IV is written after the version and cipher id, the same order in which decrypt reads
		// them.
		unencryptedOutputStream.write(iv);

		// The literal 1 matches the version byte written above, as decrypt authenticates the byte
		// it read.
		params.authenticateHeader(cipher, (byte) 1, CipherParams.config(params.version).cipherId, password.bytes);
		CipherParams.config(params.version);

		return new GcmOutputStream(unencryptedOutputStream, cipher, associatedHeader, 16);
	}
}
