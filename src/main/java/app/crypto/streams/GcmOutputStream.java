/*
 * Encrypting write-through stream. Input is encrypted in slices no larger than the buffer, and
 * each slice's output is written at once, so nothing is held back. Closing finishes the cipher,
 * appends the tag and closes the wrapped stream.
 */
package app.crypto.streams;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written through an initialised GCM cipher into the wrapped stream, and on
 * close appends the tag and closes that stream.
 */
public class GcmOutputStream extends FilterOutputStream {

	public final NativeGCMCipher cipher;
	public final byte[] buffer;
	public final int tagLength;
	public boolean closed;

	public GcmOutputStream(OutputStream out, NativeGCMCipher cipher, byte[] buffer, int tagLength) {
		super(out);
		this.cipher = cipher;
		this.buffer = buffer != null ? buffer : new byte[4096];
		this.tagLength = tagLength;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// Slicing by the buffer length keeps each update's output within the buffer.
			int n = Math.min(len, buffer.length);
			int written = cipher.update(b, off, n, buffer, 0);
			out.write(buffer, 0, written);
			off += n;
			len -= n;
		}
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// Set before finishing, so a second close writes no second tag.
		closed = true;
		try {
			byte[] tag = new byte[tagLength];
			cipher.encryptFinal(tag, tagLength);
			out.write(tag);
		} finally {
			// Runs even when the tag cannot be produced or written, so the cipher is always
			// released and the wrapped stream closed.
			cipher.destroy();
			out.close();
		}
	}
}
