/*
 * Decrypting read-through stream. Each read takes more ciphertext behind a held-back tail of up to
 * tagLength bytes, decrypts everything before that tail into the caller's buffer, and keeps the
 * tail for the next read. At the end of input, the tail is verified as the GCM tag and the cipher
 * is destroyed.
 */
package app.crypto.streams;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts the wrapped stream through an initialised GCM cipher. The last tagLength bytes of the
 * stream are the tag: they are held back and checked when the stream ends, which throws if the
 * data was altered.
 */
public class GcmInputStream extends FilterInputStream {

	public final NativeGCMCipher cipher;
	public final int tagLength;
	public final byte[] tail;
	public int tailLength;
	public boolean finished;

	public GcmInputStream(InputStream in, NativeGCMCipher cipher, int tagLength) {
		super(in);
		this.cipher = cipher;
		this.tagLength = tagLength;
		this.tail = new byte[tagLength];
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masking with 0xFF maps the byte to 0..255, so only the end of the stream yields -1.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (finished) {
			return -1;
		}
		if (len == 0) {
			return 0;
		}
		// Read into room behind the held-back tail, then keep the last tagLength bytes back again.
		while (true) {
			// Example with tagLength 16: a held tail of 16 bytes plus 100 new ones makes 116, so
			// 100 bytes are decrypted and the last 16 are held again. Because the tail never
			// exceeds tagLength, ready never exceeds len.
			byte[] chunk = new byte[tailLength + len];
			System.arraycopy(tail, 0, chunk, 0, tailLength);
			int n = in.read(chunk, tailLength, len);
			if (n < 0) {
				// Marked finished before the checks, so later reads return -1 even after a short
				// stream or a failed tag check.
				finished = true;
				if (tailLength < tagLength) {
					throw new IOException("Encrypted stream is shorter than its tag");
				}
				cipher.decryptFinal(tail, tagLength);
				cipher.destroy();
				return -1;
			}
			int total = tailLength + n;
			int ready = Math.max(0, total - tagLength);
			tailLength = total - ready;
			System.arraycopy(chunk, ready, tail, 0, tailLength);
			if (ready > 0) {
				return cipher.update(chunk, 0, ready, b, off);
			}
		}
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
