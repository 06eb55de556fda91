/*
 * Exposes the protected position of ByteArrayInputStream for seeking and for carving sub-streams
 * over the same array.
 */
package app.imagecodec;

import java.io.ByteArrayInputStream;

public class SeekableByteArrayStream extends ByteArrayInputStream {

	public SeekableByteArrayStream(byte[] buf) {
		super(buf);
	}

	public SeekableByteArrayStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	/**
	 * The slice's positions stay absolute offsets into the whole array, and its end is capped at
	 * the array length.
	 */
	public SeekableByteArrayStream slice(final int length) {
		return new SeekableByteArrayStream(this.buf, this.pos, length);
	}

	/**
	 * There is no bounds check; a position past the end makes reads return -1.
	 */
	public void seek(final int pos) {
		this.pos = pos;
	}

	public int getPosition() {
		return this.pos;
	}

}
