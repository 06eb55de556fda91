/*
 * Checks how ImageHeaders tells formats from their first bytes and reads width and height from
 * their headers. A PCX file produced by PcxEncoder is checked both for its size and for its
 * encoded rows. Hand-built PNG, GIF and JPEG headers give known sizes and format codes, and
 * truncated or mismatched data must give a null size.
 */
package app.imagecodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.image.PcxEncoder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Image formats told from their first bytes, and the sizes read from their headers. */
@RunWith(RobolectricTestRunner.class)
public class ImageHeadersTest {

    /** A PCX image that the app encodes is recognised as PCX, with its size. */
    @Test
    public void encodedPcxReadsBackWithItsSize() throws Exception {
        // Ten by three pixels at three bytes each, all zero.
        byte[] pcx = PcxEncoder.encode(new byte[10 * 3 * 3], 10, 3);
        assertTrue(ImageHeaders.isPcx(pcx));
        ImageSize size = ImageHeaders.parse(pcx);
        assertEquals(10, size.width);
        assertEquals(3, size.height);
        // PCX is recognised by isPcx and parse, but both format methods return -1 for it.
        assertEquals(-1, ImageHeaders.getImageType(pcx));
        assertEquals(-1, ImageHeaders.detectFormat(pcx));
    }

    /** Each row's runs are written once, after the 128-byte header, and nothing follows the last row. */
    @Test
    public void encodedPcxHoldsEachRowOnce() throws Exception {
        byte[] pcx = PcxEncoder.encode(new byte[16 * 2 * 3], 16, 2);
        // For an all-zero image each row encodes to the same two bytes, so the data after the
        // header is exactly two pairs.
        assertArrayEquals(new byte[]{(byte) 0xC2, 0, (byte) 0xC2, 0}, Arrays.copyOfRange(pcx, 128, pcx.length));
    }

    @Test
    public void pngGifAndJpegSizesAndFormats() {
        byte[] png = new byte[24];
        // The full 8-byte PNG signature, followed by width at 16 to 19 and height at 20 to 23,
        // big-endian.
        System.arraycopy(new byte[]{-119, 'P', 'N', 'G', 13, 10, 26, 10}, 0, png, 0, 8);
        png[18] = 1;       // width 300 = 0x012C, big-endian at 16
        png[19] = 0x2C;
        // Height 200 fits in the last byte.
        png[23] = (byte) 200;
        assertSize(300, 200, ImageHeaders.parse(png));
        // The two methods number formats differently: getImageType gives PNG 0 and JPEG 2, while
        // detectFormat gives JPEG 0, GIF 1 and PNG 2.
        assertEquals(0, ImageHeaders.getImageType(png));
        assertEquals(2, ImageHeaders.detectFormat(png));

        byte[] gif = new byte[24];
        System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
        gif[6] = 0x40;     // 320, little-endian
        gif[7] = 1;
        // Height 240 is little-endian at 8 to 9.
        gif[8] = (byte) 240;
        assertSize(320, 240, ImageHeaders.parse(gif));
        assertEquals(1, ImageHeaders.detectFormat(gif));

        // Start of image, then one segment of length 4, then a frame segment with height before
        // width, big-endian: 0x01E0 is 480 and 0x0280 is 640.
        byte[] jpeg = new byte[]{-1, -40, -1, -32, 0, 4, 0, 0, -1, -64, 0, 11, 8, 1, (byte) 0xE0, 2, (byte) 0x80,
                0, 0, 0, 0, 0, 0, 0};
        assertSize(640, 480, ImageHeaders.parse(jpeg));
        assertEquals(2, ImageHeaders.getImageType(jpeg));
        assertEquals(0, ImageHeaders.detectFormat(jpeg));
    }

    @Test
    public void damagedOrShortDataHasNoSize() {
        // Four signature bytes are too short to hold a size.
        assertNull(ImageHeaders.parse(new byte[]{-119, 'P', 'N', 'G'}));
        assertEquals(-1, ImageHeaders.getImageType(new byte[3]));
        byte[] notPng = new byte[24];
        notPng[0] = -119;
        notPng[1] = 'P';
        notPng[23] = 5;
        // Only part of the signature matches, so no size is read even though a height byte is set.
        assertNull(ImageHeaders.parse(notPng));
        // The end-of-image marker comes before any frame segment, so there is no size to read.
        byte[] jpegWithoutFrame = new byte[]{-1, -40, -1, -32, 0, 4, 0, 0, -1, -39, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertNull(ImageHeaders.parse(jpegWithoutFrame));
        // 129 zero bytes do not count as PCX.
        assertFalse(ImageHeaders.isPcx(new byte[129]));
    }

    private static void assertSize(int width, int height, ImageSize size) {
        assertEquals(width, size.width);
        assertEquals(height, size.height);
    }
}
