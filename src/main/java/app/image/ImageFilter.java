/*
 * Declares the image operations a platform implements, each throwing on failure. The byte arrays
 * hold encoded images, except the rgb arguments, and format selects the output encoding as above.
 */
package app.image;

import app.imagecodec.ImageSize;

/**
 * Creation, scaling, fitting and raw RGB conversion of images, for the platform's bitmap type.
 * Format codes: 0 is JPEG, 2 is PNG, -1 returns the platform bitmap itself.
 */
public interface ImageFilter {
    Object createImage(int width, int height, int color, byte format) throws Exception;

    Object scaleImage(byte[] data, ImageSize imageSize) throws Exception;

    int[] getImageSize(byte[] data) throws Exception;

    byte[] toRgbBytes(byte[] data) throws Exception;

    byte[] renderToBytes(byte[] rgb, int width, int height, byte format) throws Exception;

    byte[] fitImage(byte[] data, int width, int height, boolean keepAspect) throws Exception;

    byte[] renderScaled(byte[] rgb, int width, int height, int targetWidth, int targetHeight) throws Exception;
}
