package standin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the app server (see StandInServer): the primitive encodings of the
 * client's sync protocol, written from the client's readers and writers (app.serial.SerialCodec),
 * so that the server stands alone. Integers are little-endian base-128 groups of 7 bits whose last
 * group carries the sign in its bit 6; a byte array or string has such a length first (-1 = null);
 * nullable values have a leading "is null" boolean, nullable bytes are one varint (0 = null,
 * else value + 129).
 */
final class Wire {

    private Wire() {
    }

    static void varInt(long value, DataOutput out) throws IOException {
        for (int i = 0; i < 10; i++) {
            int bits = (int) (value & 0x7F);
            value >>= 6;
            boolean last = value == 0 || value == -1;
            value >>= 1;
            out.writeByte(last ? bits : bits | 0x80);
            if (last) {
                return;
            }
        }
    }

    static long readVarLong(DataInput in) throws IOException {
        long result = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if ((b & 0x40) != 0 && shift + 7 < 64) {
                    result |= -1L << (shift + 7);
                }
                return result;
            }
        }
    }

    static int readVarInt(DataInput in) throws IOException {
        return (int) readVarLong(in);
    }

    static void bytes(byte[] data, DataOutput out) throws IOException {
        if (data == null) {
            varInt(-1, out);
        } else {
            varInt(data.length, out);
            out.write(data);
        }
    }

    static byte[] readBytes(DataInput in) throws IOException {
        int length = readVarInt(in);
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** A string, or with the client's pass-through cipher (mode 0) an "encrypted" text field. */
    static void string(String text, DataOutput out) throws IOException {
        bytes(utf8(text), out);
    }

    static String readString(DataInput in) throws IOException {
        byte[] data = readBytes(in);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    static void nullableByte(Byte value, DataOutput out) throws IOException {
        varInt(value == null ? 0 : value + 129, out);
    }

    static void nullableInt(Integer value, DataOutput out) throws IOException {
        out.writeBoolean(value == null);
        if (value != null) {
            varInt(value, out);
        }
    }

    static void nullableLong(Long value, DataOutput out) throws IOException {
        out.writeBoolean(value == null);
        if (value != null) {
            out.writeLong(value);
        }
    }

    static void nullableFloat(Float value, DataOutput out) throws IOException {
        out.writeBoolean(value == null);
        if (value != null) {
            out.writeFloat(value);
        }
    }

    /** A set of four nullable bytes that are all the same (margins, paddings, choice sets). */
    static void sameFour(Byte value, DataOutput out) throws IOException {
        out.writeBoolean(true);
        nullableByte(value, out);
    }

    static void skipDate(DataInput in) throws IOException {
        if (!in.readBoolean()) {
            in.readLong();
        }
    }

    /**
     * The client's local block cipher (app.math.MathCipher, created without a key on every
     * device) is a pass-through, so the packed blocks of synevels, questions, replies and
     * masterdata travel as they are.
     */
    static byte[] localBlock(byte[] plain) {
        return plain;
    }
}
