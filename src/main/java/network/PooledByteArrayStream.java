/*
 * A ByteArrayOutputStream whose backing array is borrowed from a ByteArrayPool. It grows by
 * swapping in larger pooled arrays and hands its array back on close or finalization.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayStream extends ByteArrayOutputStream {
    public final ByteArrayPool pool;
    public PooledByteArrayStream(ByteArrayPool pool, int length) {
        super();
        this.pool = pool;
        this.buf = pool.getBuf(Math.max(length, 256));
    }

    public final void ensureCapacity(int length) {
        if(count + length > buf.length) {
            // Grows to twice the needed size. With 200 bytes held in a 256-byte array, writing 100
            // more requests 600 bytes, copies the 200 across and returns the old array to the
            // pool.
            byte[] newbuf = pool.getBuf(2 * (count + length));
            System.arraycopy(buf, 0, newbuf, 0, count);
            pool.returnBuf(buf);
            buf = newbuf;
        }
    }

    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Room is made first so the superclass write never allocates its own larger array outside
        // the pool.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
