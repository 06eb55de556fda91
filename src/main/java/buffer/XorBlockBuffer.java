/*
 * Folds input of any length into a fixed-size block by XORing each byte into the next position and
 * wrapping at the end, so the result is the column-wise XOR of all input. doFinal copies the block
 * out and then resets the position and contents for fresh input. DatagramProcessor uses it to turn
 * an identifier of any length into one cipher block.
 */
package buffer;

public class XorBlockBuffer extends app.masterdata.IncrementalDigest {

    /**
     * Holds, for each position, the running XOR of every byte written there since the last reset.
     */
    public final byte[] buffer;

    /**
     * the current position within the byte array
     */
    public int position = 0;

    /**
     * The size of the buffer (in bytes). This value is returned by getDigestSize().
     */
    public final int size;

    /**
     * Creates a new buffer with the given size.
     *
     * @param size number of bytes that can be stored in the buffer.
     */
    public XorBlockBuffer(final int size) {
        this.reset();
        this.size = size;
        buffer = new byte[size];
        this.reset();
    }

    /**
     * Copies the whole buffer to out at off, then clears it.
     */
    @Override
    public int doFinal(final byte[] out, final int off) {
        // out needs size free bytes from off. The whole buffer is copied even if fewer bytes were
        // written, and untouched positions stay zero.
        System.arraycopy(buffer, 0, out, off, size);
        reset();
        return size;
    }

    @Override
    public int getDigestSize() {
        return size;
    }

    @Override
    public void reset() {
        position = 0;
        for (int i = 0; i < size; i++) {
            buffer[i] = (byte) 0x00;
        }
    }

    /**
     * XORs the byte into the buffer at the current position; the position wraps around at the end.
     */
    @Override
    public void update(final byte in) {
        // With size 4, the bytes 1, 2, 3, 4, 5 leave the buffer as 1^5, 2, 3, 4 with position at
        // 1.
        buffer[position] = (byte) (in ^ buffer[position]);
        position++;
        if (position >= size) {
            position -= size;
        }
    }

    @Override
    public void update(final byte[] in, final int inOff, final int len) {
        // Reads in[inOff] to in[inOff+len-1], each through the single-byte update so the wrapping
        // rule is shared.
        for (int i = 0; i < len; i++) {
            update(in[i + inOff]);
        }
    }
}
