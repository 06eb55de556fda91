/*
 * Recognises PNG, JPEG, GIF, SVG and PCX data from their leading bytes and reads pixel dimensions
 * from the header without decoding the image. parse returns an ImageSize or null. getImageType and
 * detectFormat return format codes in two different numberings, and getFormatName turns a
 * getImageType code into an extension. PCX is recognised only by parse.
 */
package app.imagecodec;

import java.io.ByteArrayInputStream;

import app.serial.SerialCodec;

public class ImageHeaders {

	/**
	 * Accepted values of PCX header bytes 1 and 3, checked by isPcx.
	 */
	public final static byte[] firstByteCodes = new byte[] { 0, 2, 3, 4, 5 };
	public final static byte[] thirdByteCodes = new byte[] { 1, 2, 4, 8 };

	/**
	 * Any failure, including an exception while reading, gives null; found sizes carry the buffer
	 * length as fileSize.
	 */
	public static ImageSize parse(final byte[] buffer) {
		if (buffer == null || buffer.length < 20) {
			return null;
		}

		try {
			switch (SerialCodec.bytesToShort(buffer)) {

				// PNG image
			case -30384: { // %x89PNG
				// The first two bytes only select the case; the full eight-byte PNG signature is
				// checked before width and height are read at offsets 16 and 20, where the PNG
				// header chunk stores them.
				if (buffer[0] == -119 && buffer[1] == 80 && buffer[2] == 78 && buffer[3] == 71 && buffer[4] == 13 && buffer[5] == 10 && buffer[6] == 26 && buffer[7] == 10) {
					int pngWidth = SerialCodec.readIntAt(buffer, 16);
					int pngHeight = SerialCodec.readIntAt(buffer, 20);
					return pngHeight > 0 && pngWidth > 0 ? new ImageSize(pngWidth, pngHeight, buffer.length) : null;
				}
				return null;
			}

				// JPG image
			case -40: { // %xffd8
				return parseJpegSize(buffer);
			}

				// SVG image
			case 15423: {
				// SVG dimensions are not read; an all-zero size marks a recognised SVG instead of
				// null.
				return new ImageSize(0, 0, 0);
			}

				// GIF image
			case 18249: {
				// GIF width and height are 16-bit little-endian values at bytes 6 to 9, so bytes
				// 0x40 and 0x01 give 64 + 256 = 320.
				int gifWidth = buffer[6] & 0xFF | (buffer[7] & 0xFF) << 8;
				int gifHeight = buffer[8] & 0xFF | (buffer[9] & 0xFF) << 8;
				return gifHeight > 0 && gifWidth > 0 ? new ImageSize(gifWidth, gifHeight, buffer.length) : null;
			}

				// PCX image or other image file
			default: {
				if (isPcx(buffer)) {
					// PCX stores the image window as little-endian shorts with inclusive bounds,
					// so xMin 0 and xMax 639 give width 640; results above 32767 wrap negative
					// through the short casts.
					short xMin = (short) (((buffer[5] & 0xFF) << 8) | (buffer[4] & 0xFF));
					short yMin = (short) (((buffer[7] & 0xFF) << 8) | (buffer[6] & 0xFF));
					short xMax = (short) (((buffer[9] & 0xFF) << 8) | (buffer[8] & 0xFF));
					short yMax = (short) (((buffer[11] & 0xFF) << 8) | (buffer[10] & 0xFF));
					short width = (short) (xMax - xMin + 1);
					short height = (short) (yMax - yMin + 1);
					return new ImageSize(width, height, buffer.length);
				}
				return null;
			}
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the image type
	 * 
	 * @return 0 for .png, 1 for .gif, 2 for .jpg, 4 for .svg. -1 if unsupported
	 */
	public static byte getImageType(final byte[] buffer) {
		if (buffer == null || buffer.length < 20) {
			return -1;
		}

		short data = 0;
		try {
			data = SerialCodec.bytesToShort(buffer);
		} catch (Exception e) {
			return -1;
		}

		// PCX data is not detected here and falls to -1; code 3 exists only in getFormatName.
		switch (data) {

		// PNG image
		case -30384: { // %x89PNG
			return 0;
		}

		// JPG image
		case -40: { // %xffd8
			return 2;
		}

		// SVG image
		case 15423: {
			return 4;
		}

		// GIF image
		case 18249: {
			return 1;
		}

		// Other image file
		default: {
			return -1;
		}
		}
	}

	/**
	 * Returns the image's format in the codes that encoding uses: 0 for JPEG, 1 for GIF, 2 for PNG,
	 * -1 for any other or unknown format.
	 */
	public static byte detectFormat(final byte[] buffer) {
		// Only the numbering changes: PNG 0 becomes 2, JPEG 2 becomes 0, GIF stays 1, and SVG 4
		// becomes -1.
		switch (getImageType(buffer)) {
		case 0:
			return 2;
		case 1:
			return 1;
		case 2:
			return 0;
		default:
			return -1;
		}
	}

	/**
	 * Walks the JPEG segments after the two-byte start marker; each must begin with 0xFF, followed
	 * by a marker byte and a big-endian length that counts its own two bytes, hence the skip of
	 * len - 2. Returns null when any other byte, or end of data, stops the walk, or when the size
	 * is not positive.
	 */
	public static ImageSize parseJpegSize(final byte[] data) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			is.skip(2);
			while (is.read() == 255) {
				int marker = is.read();
				int len = is.read() << 8 | is.read();
				// Markers 192 and 194 are the baseline and progressive start-of-frame segments,
				// holding one precision byte, then height, then width; bytes 01 E0 02 80 give
				// height 480 and width 640.
				if (marker == 192 || marker == 194) {
					is.skip(1);
					int height = is.read() << 8 | is.read();
					int width = is.read() << 8 | is.read();
					if (width <= 0 || height <= 0) {
						throw new Exception();
					}
					return new ImageSize(width, height, data.length);
				}
				len = len - 2;
				is.skip(len);
			}
		} catch (final Exception e) {
			
		} finally {
			is.close();
		}
		return null;
	}

	/**
	 * Requires more than 128 bytes, byte 0 equal to 0x0A, byte 2 equal to 1 and byte 64 equal to
	 * 0, and bytes 1 and 3 listed in firstByteCodes and thirdByteCodes.
	 */
	public static boolean isPcx(final byte[] imageFileBytes) {
		if (imageFileBytes.length <= 128) {
			return false;
		}

		// Check the fixed PCX header bytes first.
		if (imageFileBytes[0] != 0x0a) {
			return false;
		}

		if (imageFileBytes[64] != 0x00) {
			return false;
		}

		if (imageFileBytes[2] != 0x01) {
			return false;
		}

		boolean firstByteMatched = false;
		for (int i = 0; i < firstByteCodes.length; i++) {
			if (imageFileBytes[1] == firstByteCodes[i]) {
				firstByteMatched = true;
				break;
			}
		}

		boolean thirdByteMatched = false;
		for (int i = 0; i < thirdByteCodes.length; i++) {
			if (imageFileBytes[3] == thirdByteCodes[i]) {
				thirdByteMatched = true;
				break;
			}
		}

		return firstByteMatched && thirdByteMatched;
	}

	/**
	 * Names the codes returned by getImageType, not those of detectFormat, where 0 means JPEG;
	 * unknown codes give null.
	 */
	public static final String getFormatName(byte imageType) {
		switch (imageType) {
		case 0:
			return "png";
		case 1:
			return "gif";
		case 2:
			return "jpg";
		case 3:
			return "pcx";
		case 4:
			return "svg";
		}
		return null;
	}
}
