package app.image;

import java.io.IOException;
import java.io.OutputStream;

public class RunLengthWriter {
    public byte pending;
    public int runLength;
    public OutputStream out;

    public RunLengthWriter(OutputStream outputStream) {
        this.out = outputStream;
    }

    // A single byte only needs a count prefix when its two top bits are set.
    public void writeRun(int count, byte value) throws IOException {
        byte marker = (byte)((byte)count | 0xFFFFFFC0);
        // A lone byte at 0xC0 or above still gets a marker; otherwise a decoder would read it as a
        // count.
        if (count != 1 || (value & 0xFFFFFFC0) == -64) {
            this.out.write(marker);
        }
        this.out.write(value);
    }
}
