package app.crypto;

import androidx.appcompat.widget.u_2;
import androidx.recyclerview.widget.m_2;

import app.crypto.errors.CryptoException;
import app.crypto.keys.SecretProvider;
import app.crypto.streams.GcmInputStream;
import app.crypto.streams.GcmOutputStream;
import app.directions.DirectionsException;
import app.nativecrypto.CryptoConfig;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is responsible on the creation of cipher streams.
 */
public class CipherStreamFactory {

	public final HeaderAuthenticator params;
	public final CryptoConfig cryptoConfig;

	@Deprecated
	public CipherStreamFactory(SecretProvider secretProvider, CryptoConfig cryptoConfig) {
		this.params = new HeaderAuthenticator(cryptoConfig,
			new CipherParams(secretProvider, 1), 1);
		this.cryptoConfig = cryptoConfig;
	}

	public InputStream decrypt(InputStream unencryptedInputStream, PasswordBytes password)
		throws IOException, CryptoException, DirectionsException {
		// The first two bytes are the crypto version and cipher id; read() returns -1 at end of
		// stream, which casts to a byte that fails the version check.
		byte cryptoVersion = (byte) unencryptedInputStream.read();
		byte cipherId = (byte) unencryptedInputStream.read();

		String versionMessage = u_2.a("Unexpected crypto version ", cryptoVersion);
		// Only version 1 is accepted, matching the byte that encrypt writes.
		if (cryptoVersion != 1)
			throw new IOException(versionMessage);

		boolean cipherMatches = cipherId == m_2.a(params.version);
		String cipherMessage = u_2.a("Unexpected cipher ID ", cipherId);
		if (!cipherMatches)
			throw new IOException(cipherMessage);

		m_2.b(params.version);
		// The 12-byte IV follows the two header bytes; readFully throws if the stream ends early.
		byte[] iv = new byte[12];
		new DataInputStream(unencryptedInputStream).readFully(iv);

		NativeGCMCipher cipher = new NativeGCMCipher(params.cryptoConfig);
		cipher.decryptInit(params.source.getKey(), iv);
		// The header bytes and password are fed as additional data in the same order as in
		// encrypt, or tag verification fails.
		params.authenticateHeader(cipher, cryptoVersion, cipherId, password.bytes);
		m_2.d(params.version);

		// The last argument, 16, is passed to the stream alongside the cipher and matches the
		// value used in encrypt.
		return new GcmInputStream(unencryptedInputStream, cipher, 16);
	}

	public OutputStream encrypt(OutputStream unencryptedOutputStream, PasswordBytes password,
								byte[] associatedHeader) throws IOException, CryptoException, DirectionsException {
		// The header layout is version byte 1, cipher id byte, then the IV; decrypt reads these
		// back in the same order.
		unencryptedOutputStream.write(1);
		unencryptedOutputStream.write(m_2.a(params.version));

		byte[] iv = params.source.getIv();
		NativeGCMCipher cipher = new NativeGCMCipher(params.cryptoConfig);
		cipher.encryptInit(params.source.getKey(), iv);
		unencryptedOutputStream.write(iv);

		// This must happen after encryptInit and before any payload is written, because additional
		// data precedes ciphertext in GCM.
		params.authenticateHeader(cipher, (byte) 1, m_2.a(params.version), password.bytes);
		m_2.d(params.version);

		return new GcmOutputStream(unencryptedOutputStream, cipher, associatedHeader, 16);
	}
}
