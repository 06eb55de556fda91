/*
 * Adds seek, position and slicing to DataInputStream by delegating to the wrapped
 * SeekableByteArrayStream; DataInputStream keeps no read-ahead buffer, so the position matches
 * what typed reads have consumed.
 */
package app.imagecodec;

import java.io.DataInputStream;

public class PositionalDataInputStream extends DataInputStream {

    public final SeekableByteArrayStream stream;

    public PositionalDataInputStream(final SeekableByteArrayStream stream) {
        super(stream);
        this.stream = stream;
    }

    /**
     * The slice shares the byte array, starts at the current position and leaves this stream's
     * position unchanged.
     */
    public PositionalDataInputStream slice(final int length) {
        return new PositionalDataInputStream(stream.slice(length));
    }

    public void seek(final int pos) {
        stream.seek(pos);
    }

    public int getPosition() {
        return stream.getPosition();
    }

}
