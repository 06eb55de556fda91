/*
 * Plain holder for a pixel byte array with its offset, width, height and stride.
 */
package barcode2;

public class FrameBuffer {
    public byte[] pixels = null;
    public int offset;
    public int width;
    public int height;
    public int stride;
}
