/*
 * Turns a packed RGB buffer into a 1-bit PCX file in memory. It writes a fixed header with the
 * size fields filled in, then thresholds each row into bits with thresholdRow and run-length
 * encodes it through RunLengthWriter. Runs are flushed at the end of every row, so no run spans
 * two rows.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Encodes an RGB buffer as a 1-bit, run-length encoded PCX image.
 */
public class PcxEncoder {
    public static byte[] encode(byte[] rgb, int width, int height) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        RunLengthWriter runLengthWriter = new RunLengthWriter(byteArrayOutputStream);
        // This is one bit per pixel, rounded up. For example, width 10 needs 2 bytes, and the last
        // 6 bits stay zero.
        int bytesPerLine = (width + 7) / 8;
        // The size fields hold width-1 and height-1 as little-endian 16-bit values. For example,
        // width 300 gives the bytes 43 and 1.
        byte[] header = new byte[]{10, 3, 1, 1, 0, 0, 0, 0, (byte)((width - 1) & 0xFF), (byte)((width - 1 >> 8) & 0xFF),
                (byte)((height - 1) & 0xFF), (byte)((height - 1 >> 8) & 0xFF), 96, 0, 96, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, (byte)(bytesPerLine & 0xFF), (byte)((bytesPerLine >> 8) & 0xFF), 0, 0, 0, 0, 0, 0};
        byteArrayOutputStream.write(header);
        // pads the header to 128 bytes
        byte[] padding = new byte[54];
        runLengthWriter.out.write(padding);
        // The line array is reused for every row, and thresholdRow writes all bytesPerLine bytes
        // each time, so no bits carry over between rows.
        byte[] line = new byte[bytesPerLine];
        for (int row = 0; row < height; ++row) {
            PcxEncoder.thresholdRow(row, rgb, line, width, (byte)4, false);
            synchronized (runLengthWriter) {
                int count = 0;
                byte value = line[0];
                for (int j = 0; j < bytesPerLine; ++j) {
                    byte current = line[j];
                    if (current == value) {
                        ++count;
                        // writeRun puts the count in the low six bits of a 0xC0 marker, so a run
                        // is flushed when it reaches 63 and counting restarts.
                        if (count != 63) continue;
                        runLengthWriter.writeRun(count, value);
                        value = current;
                        count = 0;
                        continue;
                    }
                    // A new byte value closes the current run. For example, the bytes 0,0,0,5 give
                    // the runs (3,0) and then (1,5).
                    if (count > 0) {
                        runLengthWriter.writeRun(count, value);
                    }
                    value = current;
                    count = 1;
                }
                if (count > 0) {
                    runLengthWriter.writeRun(count, value);
                }
                runLengthWriter.runLength = 0;
                runLengthWriter.pending = value;
            }
        }
        if (runLengthWriter.runLength > 0) {
            runLengthWriter.writeRun(runLengthWriter.runLength, runLengthWriter.pending);
        }
        runLengthWriter.runLength = 0;
        runLengthWriter.pending = -1;
        return byteArrayOutputStream.toByteArray();
    }

    // Packs one row of RGB pixels into bits, one bit per pixel, by comparing the averaged channels with the threshold.
    public static void thresholdRow(int row, byte[] rgb, byte[] out, int width, byte threshold, boolean invert) {
        int start = row * width * 3;
        int bit = 7;
        byte current = 0;
        int outIndex = 0;
        int i = start;
        while (i < width * 3 + start) {
            int red = rgb[i++];
            int green = rgb[i++];
            int blue = rgb[i++];
            // Channels are read as signed bytes and remapped: 0 becomes -128, 1 to 127 stay as
            // they are, and 128 to 255 drop to 0 to 127.
            if (red <= 0) {
                red ^= 0x80;
            }
            byte r = (byte)(red & 0xFF);
            if (green <= 0) {
                green ^= 0x80;
            }
            byte g = (byte)(green & 0xFF);
            if (blue <= 0) {
                blue ^= 0x80;
            }
            byte b = (byte)(blue & 0xFF);
            // The average is taken over the remapped signed values. For example, 0,0,0 gives 128,
            // stored as byte -128, which is below threshold 4, so the pixel is 0. 255,255,255
            // gives 127, so the pixel is 1.
            byte gray = (byte)Math.abs((r + g + b) / 3);
            byte pixel = gray < threshold ? (byte)(invert ? 1 : 0) : (byte)(!invert ? 1 : 0);
            // Pixels fill each byte from the most significant bit, so the first pixel of a row
            // lands in bit 7.
            current = (byte)(pixel << bit | current);
            if (bit == 0) {
                out[outIndex++] = current;
                bit = 7;
                current = 0;
                continue;
            }
            bit--;
        }
        // A trailing partial byte is stored with its unused low bits set to zero.
        if (bit != 7) {
            out[outIndex] = current;
        }
    }
}
