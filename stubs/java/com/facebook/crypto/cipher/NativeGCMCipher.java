// Stand-in for Conceal 1.x's com.facebook.crypto.cipher.NativeGCMCipher. The served Conceal 2.0.2
// has no such class, and its native part (libconcealjni.so, built for Android) cannot load on the
// JVM that Robolectric runs on. This one does AES-GCM with 12-byte IVs through javax.crypto:
// AES-CTR gives the output as the input streams in, and a GCM cipher over the same bytes gives
// the tag (encrypting) or checks it (decrypting). It needs no native library.
package com.facebook.crypto.cipher;

import com.facebook.crypto.util.NativeCryptoLibrary;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeGCMCipher {

	public final NativeCryptoLibrary nativeCryptoLibrary;
	public Cipher stream;
	public Cipher gcm;

	public NativeGCMCipher(NativeCryptoLibrary nativeCryptoLibrary) {
		this.nativeCryptoLibrary = nativeCryptoLibrary;
	}

	public void encryptInit(byte[] key, byte[] iv) throws NativeGCMCipherException {
		// Conceal's encryptInit first checks that the cipher is not yet initialised and loads the
		// native library. This stub does neither and never uses nativeCryptoLibrary.
		init(key, iv, true);
	}

	public void decryptInit(byte[] key, byte[] iv) throws NativeGCMCipherException {
		init(key, iv, false);
	}

	public void init(byte[] key, byte[] iv, boolean encrypt) throws NativeGCMCipherException {
		if (iv.length != 12) {
			throw new NativeGCMCipherException("IV must be 12 bytes");
		}
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			byte[] counter = Arrays.copyOf(iv, 16);
			counter[15] = 2;
			stream = Cipher.getInstance("AES/CTR/NoPadding");
			stream.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, new IvParameterSpec(counter));
			gcm = Cipher.getInstance("AES/GCM/NoPadding");
			gcm.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, new GCMParameterSpec(128, iv));
		} catch (Exception e) {
			throw new NativeGCMCipherException("init", e);
		}
	}

	public void updateAad(byte[] data, int dataLength) throws NativeGCMCipherException {
		gcm.updateAAD(data, 0, dataLength);
	}

	/** Ciphers dataLength bytes of data at offset into output at outputOffset; returns the count. */
	public int update(byte[] data, int offset, int dataLength, byte[] output, int outputOffset) throws NativeGCMCipherException {
		try {
			// The GCM cipher gets the same input; its own output is not needed before the end.
			gcm.update(data, offset, dataLength);
			return stream.update(data, offset, dataLength, output, outputOffset);
		} catch (Exception e) {
			throw new NativeGCMCipherException("update", e);
		}
	}

	public void encryptFinal(byte[] tag, int tagLength) throws NativeGCMCipherException {
		try {
			byte[] rest = gcm.doFinal();
			System.arraycopy(rest, rest.length - 16, tag, 0, tagLength);
		} catch (Exception e) {
			throw new NativeGCMCipherException("encryptFinal", e);
		}
	}

	public void decryptFinal(byte[] expectedTag, int tagLength) throws NativeGCMCipherException {
		try {
			gcm.doFinal(expectedTag, 0, tagLength);
		} catch (Exception e) {
			throw new NativeGCMCipherException("The message could not be authenticated", e);
		}
	}

	public void destroy() {
		stream = null;
		gcm = null;
	}
}
