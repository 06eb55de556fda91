package app.files3;

import android.content.Context;
import android.os.Build;

import config.AnswerTypes;
import app.crypto.CipherStreamFactory;
import app.crypto.PasswordBytes;
import app.crypto.keys.KeyChainSecretProvider;

import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An encrypting or decrypting reader for file paths.
 */

public class ConcealFileCipher {
	/* A buffer that is passed to the cipher's output stream when
	 * encrypting.
	 */

	public static byte[] buffer = new byte[4096];

	public static CipherStreamFactory cipher = null;
	public static PasswordBytes key = null;

	/**
	 * Decrypts a file on the underlying storage.
	 * 
	 * @param ctx Our application's context.
	 * @param encrypted Path to the encrypted file.
	 * @param decrypted Path to the decrypted output file.
	 * @param deleteSource <b>true</b> to delete the source file, <b>false</b>
	 *     to preserve.
	 */

	public static void decrypt(
		final Context ctx,
		final File encrypted,
		final File decrypted,
		final boolean deleteSource
	) throws Exception {

		// The shared cipher and key must exist and the native library must load before any stream
		// is opened.
		initCipher(ctx);

		InputStream in = null;
		OutputStream out = null;
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(encrypted);
			in = cipher.decrypt(fin, key);
			out = new BufferedOutputStream(new FileOutputStream(decrypted));

			byte[] buf = new byte[8192];
			int read;

			// The whole encrypted file is streamed through the cipher in 8192-byte chunks.
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}

			// The source is deleted only after every byte has been written without an exception.
			out.close();

			if (deleteSource)
				encrypted.delete();
		} finally {
			// The cipher stream is closed before the raw file stream it wraps.
			AnswerTypes.closeQuietly(in);
			AnswerTypes.closeQuietly(out);
			AnswerTypes.closeQuietly(fin);
		}
	}

	/**
	 * Encrypts a file on the underlying storage.
	 * 
	 * @param ctx Our application's context.
	 * @param decrypted Path to the decrypted input file.
	 * @param encrypted Path to the encrypted output file.
	 * @param deleteSource <b>true</b> to delete the source file, <b>false</b>
	 *     to preserve.
	 */

	public static void encrypt(
		final Context ctx,
		final File decrypted,
		final File encrypted,
		final boolean deleteSource
	) throws Exception {

		initCipher(ctx);

		OutputStream out = null;
		InputStream in = null;
		BufferedOutputStream fout = null;

		try {
			fout = new BufferedOutputStream(new FileOutputStream(encrypted));
			// The static buffer is handed to the cipher, so concurrent encrypt calls share it.
			out = cipher.encrypt(fout, key, buffer);
			in = new FileInputStream(decrypted);

			byte[] buf = new byte[8192];
			int read;

			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}

			out.close();
			fout.close();

			if (deleteSource)
				decrypted.delete();
		} finally {
			AnswerTypes.closeQuietly(in);
			// The cipher stream is closed before the file stream beneath it so it can write its
			// remaining output first.
			AnswerTypes.closeQuietly(out);
			AnswerTypes.closeQuietly(fout);
		}
	}

	/**
	 * Creates the cipher and its key if needed and checks that the native
	 * crypto library is loaded.
	 * 
	 * @param ctx Our application's context.
	 */

	public static void initCipher(
		final Context ctx
	) throws Exception {

		if (cipher == null) {
			cipher = new CipherStreamFactory(
				new KeyChainSecretProvider(ctx),
				new SystemNativeCryptoLibrary()
			);
		}

		if (key == null) {
			// The key is derived from a fixed phrase plus the device serial, so files encrypted on
			// one device need that same serial to decrypt.
			key = new PasswordBytes("dulcet versus simony " + Build.SERIAL);
		}

		boolean loaded = false;

		// Any Throwable, including link errors, is caught here so the failure surfaces as the
		// single exception below.
		try {
			cipher.cryptoConfig.ensureCryptoLoaded();
			loaded = true;
		} catch (Throwable e) {
			/* The native library could not be loaded. */
		}

		if (!loaded)
			throw new Exception("Initialization of Conceal Crypto Lib failed.");
	}
}
