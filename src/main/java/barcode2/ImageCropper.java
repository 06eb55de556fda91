/*
 * Cuts the axis-aligned bounding box of a barcode's corner quad out of a one-byte-per-pixel gray
 * image and returns it as JPEG bytes. cropToJpeg computes and clamps the box. toArgbPixels expands
 * those bytes into opaque gray ARGB ints, and an Android Bitmap then compresses them.
 */
package barcode2;

import android.graphics.Bitmap;

import logging.ExceptionLogger;

import java.io.ByteArrayOutputStream;

public class ImageCropper {

    public static byte[] cropToJpeg(byte[] imageBytes, int imgW, int imgH, CornerQuad quad, int quality) {
        try {
            int x1 = quad.cornerA.x;
            int x2 = quad.cornerB.x;
            int x3 = quad.cornerD.x;
            int x4 = quad.cornerC.x;
            int y1 = quad.cornerA.y;
            int y2 = quad.cornerB.y;
            int y3 = quad.cornerD.y;
            int y4 = quad.cornerC.y;
            // Takes the bounding box of the four corners and clamps it to the image. For example,
            // corners with x from -5 to 50 and y from 20 to 40 on a 640-wide image give left 0,
            // right 50, top 20 and bottom 40.
            int l = Math.min(Math.min(Math.min(x1, x2), x3), x4);
            int r = Math.max(Math.max(Math.max(x1, x2), x3), x4);
            int t = Math.min(Math.min(Math.min(y1, y2), y3), y4);
            int b = Math.max(Math.max(Math.max(y1, y2), y3), y4);
            int left = Math.max(l, 0);
            int right = Math.min(r, imgW);
            int top = Math.max(t, 0);
            int bottom = Math.min(b, imgH);
            // Right and bottom act as exclusive bounds, so that example box is 50 by 20 pixels. A
            // quad lying wholly outside the image gives a non-positive size, which throws and ends
            // in a null return.
            int width = right - left;
            int height = bottom - top;
            int[] fullColor = toArgbPixels(imageBytes, imgW, top, left, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(fullColor, 0, width, 0, 0, width, height);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            baos.flush();
            baos.close();
            byte[] buffer = baos.toByteArray();
            // The JPEG bytes are already copied out, so the bitmap's pixel memory can be released
            // before returning.
            bitmap.recycle();
            return buffer;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            return null;
        }
    }

    /**
     * Reads height rows of width bytes starting at (top, left). pos steps by the full image width
     * imgW for each row, while the output is packed width-wide.
     */
    public static int[] toArgbPixels(byte[] yPlane, int imgW, int top, int left, int width, int height) {
        int[] pixels = new int[width * height];
        int pos = (top * imgW) + left;
        for (int r = 0; r < height; r++) {
            int p = (r * width);
            for (int c = 0; c < width; c++) {
                int y = ((int) yPlane[pos + c]) & 0xFF;
                // Multiplying by 0x010101 copies the gray byte into red, green and blue, so 0x80
                // becomes 0xFF808080. The & 0xFF keeps bytes above 127 from sign-extending.
                pixels[p + c] = 0xFF000000 | (y * 0x010101);
            }
            pos += imgW;
        }
        return pixels;
    }
}
