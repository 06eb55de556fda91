/*
 * Encodes values into a tagged binary format over DataOutput and decodes them from DataInput.
 * writeObject and readObject prefix each value with a marker byte, then write Hashtables and
 * Vectors recursively, with integers as signed 7-bit varints, doubles, byte and long arrays, and
 * UTF-8 strings. writeSecureObject and readSecureObject use the same container layout, but pass
 * table keys, byte arrays and all other values through an ActionResolver, using a fresh random IV
 * held in a shared scratch array. The fixed-width helpers, the nullable helpers (a leading
 * boolean, true meaning null) and the byte[] wrappers turn IOException into RuntimeException.
 */
package app.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util3.StringUtils2;


import cipher.ActionResolver;

public class SerialCodec {

    /**
     * Sentinel standing for a null element. Both writers emit MARKER_NULL for it, and both readers
     * return this same instance, so callers compare it with ==.
     */
    public static final Object NULL_MARKER = new Object();
    private static final byte MARKER_BYTE_STRING = 0;
    private static final byte MARKER_BYTE_OBJECT = 1;
    private static final byte MARKER_BYTE_FLOAT64 = 3;
    private static final byte MARKER_BYTE_BOOLEAN = 5;
    private static final byte MARKER_BYTE_ARRAY = 4;
    private static final byte MARKER_BYTE_LONG_ARRAY = 8;
    private static final byte MARKER_BYTE_VECTOR = 6;
    private static final byte MARKER_BYTE_VARIABLE_LENGTH_S64 = 2;
    private static final byte MARKER_SECURE_STR = 7;
    private static final byte MARKER_NULL = 11;
    /**
     * Integer, Short and Byte all use this marker, so readObject returns each of them as an
     * Integer.
     */
    public static final byte MARKER_BYTE_UNSIGNED_INT = 10;
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Each varint byte carries 7 payload bits. Bit 7 says another byte follows, and bit 6 of the
     * last byte is the sign.
     */
    private static final byte SLOT_SIZE = 7;
    /**
     * An int needs at most 5 such bytes (35 bits) and a long at most 10 (70 bits).
     */
    private static final byte MAX_VARIABLE_LENGTH_SLOTS_32 = 5;
    private static final byte MAX_VARIABLE_LENGTH_SLOTS_64 = 10;
    /**
     * Writers reject more than 65535 entries in int and long arrays, int vectors and long tables.
     * Readers never preallocate beyond this.
     */
    private static final int MAX_ARRAY_LEN_16 = 65535;
    /**
     * Limit applied on reading to int and long arrays: at most 1,048,576 entries.
     */
    private static final long MAX_ARRAY_LEN_20 = 1048576L;
    /**
     * Limit applied on reading to byte arrays, and therefore to strings: at most 268,435,456
     * bytes.
     */
    private static final long MAX_BYTE_ARRAY_LEN_28 = 268435456L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A null object gives an empty array instead of an encoding. Otherwise one new two-byte
     * scratch array serves as the IV buffer for every encrypted piece of the tree.
     */
    static public byte[] non_secy(Object obj, ActionResolver cr, TextConverter conv, byte[] buf) {
        if (obj == null) {
            return EMPTY_BYTES;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            writeSecureObject(obj, dataOutputStream, cr, conv, buf, new byte[2]);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeObject(Object obj, DataOutput w) throws IOException {
        // Recursion depth follows how deeply containers are nested. Each container writes its
        // marker, then a varint count, then its entries.
        if (obj instanceof Hashtable) {
            Hashtable<?, ?> ht = (Hashtable<?, ?>) obj;
            w.writeByte(MARKER_BYTE_OBJECT);
            writeVarInt(ht.size(), w);
            for (Enumeration<?> e = ht.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                Object val = ht.get(key);
                // Keys go through toString and are written without a marker, so readObject returns
                // every key as a String. An Integer key 5 comes back as "5".
                writeString(key.toString(), w);
                writeObject(val, w);
            }
        } else if (obj instanceof Vector) {
            Vector<?> vec = (Vector<?>) obj;
            w.writeByte(MARKER_BYTE_VECTOR);
            writeVarInt(vec.size(), w);
            for (int i = 0; i < vec.size(); i++) {
                Object item = vec.elementAt(i);
                writeObject(item, w);
            }
        } else if (obj instanceof Boolean) {
            Boolean val = (Boolean) obj;
            w.writeByte(MARKER_BYTE_BOOLEAN);
            w.writeBoolean(val);
        } else if (obj instanceof Long) {
            Long val = (Long) obj;
            w.writeByte(MARKER_BYTE_VARIABLE_LENGTH_S64);
            writeVarLong(val, w);
        } else if (obj instanceof Integer) {
            Integer val = (Integer) obj;
            w.writeByte(MARKER_BYTE_UNSIGNED_INT);
            writeVarInt(val, w);
        } else if (obj instanceof Short) {
            Short val = (Short) obj;

            w.writeByte(MARKER_BYTE_UNSIGNED_INT);
            writeVarInt(val, w);
        } else if (obj instanceof Byte) {
            Byte val = (Byte) obj;
            w.writeByte(MARKER_BYTE_UNSIGNED_INT);
            writeVarInt(val, w);
        } else if (obj instanceof Double) {
            Double val = (Double) obj;
            w.writeByte(MARKER_BYTE_FLOAT64);
            w.writeDouble(val);
        } else if (obj instanceof Float) {
            // A Float is widened and stored under the double marker, so it reads back as a Double.
            Float val = (Float) obj;
            w.writeByte(MARKER_BYTE_FLOAT64);
            w.writeDouble(val);
        } else if (obj instanceof byte[]) {
            byte[] val = (byte[]) obj;
            w.writeByte(MARKER_BYTE_ARRAY);
            writeByteArray(val, w);
        } else if (obj instanceof long[]) {
            w.writeByte(MARKER_BYTE_LONG_ARRAY);
            writeLongArray((long[]) obj, w);
        } else if (obj == NULL_MARKER) {
            w.writeByte(MARKER_NULL);
        } else {
            // Any other type is stored as its toString text and reads back as a String. A plain
            // Java null element fails here with NullPointerException; NULL_MARKER is the value
            // that encodes null.
            String str = obj.toString();
            w.writeByte(MARKER_BYTE_STRING);
            writeString(str, w);
        }
    }

    private static void writeLongArray(long[] longArray, DataOutput w) throws IOException {
        // A null array is written as count 0, so it reads back as an empty array, not as null.
        int count = longArray != null ? longArray.length : 0;
        if (count > MAX_ARRAY_LEN_16) {
            throw new IllegalArgumentException();
        }
        writeVarInt(count, w);
        for (int i = 0; i < count; i++) {
            writeVarLong(longArray[i], w);
        }
    }

    /**
     * Null gives an empty array, not the -1 length that writeString would write for null.
     */
    public static byte[] stringToBytes(String str) {
        try {
            if (str == null) {
                return EMPTY_BYTES;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeString(str, dos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte readByte(DataInput r) throws IOException {
        byte count = r.readByte();
        return count;
    }

    /**
     * Reverses writeNullableByte. 0 means null, and any positive value v stands for the byte v -
     * 129: 129 gives 0 and 1 gives -128.
     */
    public static Byte readNullableByte(DataInput r) throws IOException {
        int value = readVarInt(r);
        if (value > 0) {
            value -= 128;
            return (byte) (value - 1);
        }
        return null;
    }

    /**
     * A leading true marks null. Otherwise false is followed by the milliseconds as a fixed 8-byte
     * long, which is the layout readDate expects.
     */
    public static void writeDate(Date date, DataOutput w) throws IOException {
        if (date == null) {
            w.writeBoolean(true);
        } else {
            w.writeBoolean(false);
            w.writeLong(date.getTime());
        }
    }

    static public void writeByteArray(byte[] data, DataOutput w) throws IOException {
        // The length is written as a varint. Null and empty are told apart by -1 versus 0.
        if (data != null) {
            writeVarInt(data.length, w);
            w.write(data);
        } else {
            writeVarInt(-1, w);
        }
    }


    // Writes 7 bits per byte; the high bit marks that more bytes follow
    public static void writeVarInt(int value, DataOutput w) throws IOException {
        // Each pass writes the low 7 bits and stops once the remaining bits, including bit 6 just
        // written, are pure sign (all 0s or all 1s). Example: 5 is the single byte 0x05. 64
        // becomes 0xC0 then 0x00, because on its own bit 6 would read as negative. -1 becomes the
        // single byte 0x7F.
        for (int i = 0; i < MAX_VARIABLE_LENGTH_SLOTS_32; i++) {
            byte bits = (byte) (value & ((1 << SLOT_SIZE) - 1));
            // Shifting by 6 first keeps bit 6 of this slot in the sign test. The extra shift by 1
            // then drops the rest of the slot.
            value >>= SLOT_SIZE - 1;

            boolean signBitCleared = (value == 0 || value == -1);
            value >>= 1;

            byte signBit = (byte) (1 << SLOT_SIZE);
            byte constantBit = signBitCleared ? 0 : signBit;
            w.writeByte(bits | constantBit);
            if (signBitCleared) {
                break;
            }
        }
    }

    public static void writeNullableByte(Byte b, DataOutput w) throws IOException {
        // Null becomes 0 and a byte b becomes b + 129. That ranges from 1 (for -128) to 256 (for
        // 127), so every non-null value is positive.
        writeVarInt(b != null ? b + 1 + 128 : 0, w);
    }

    public static byte[] readByteArray(DataInput r) throws IOException {
        byte[] b;
        int length = readVarInt(r);
        // Any negative length decodes to null, which matches the -1 that writeByteArray writes for
        // null.
        if (length < 0) {
            b = null;
        } else {
            try {
                // Lengths above 268,435,456 are refused before anything is allocated. Both this
                // case and a short read in readFully surface as an IOException that names the
                // length.
                if (length > MAX_BYTE_ARRAY_LEN_28) {
                    throw new IllegalArgumentException();
                }
                b = new byte[length];
                r.readFully(b);
            } catch (Throwable e) {
                throw new IOException("Error reading "
                        + length + "b", e);
            }
        }
        return b;
    }

    public static Float readNullableFloat(DataInput r) throws IOException {
        Float value = null;
        // A true flag means null, matching writeNullableFloat. The value itself is a fixed 4-byte
        // float, not a double.
        if (!r.readBoolean()) {
            value = new Float(r.readFloat());
        }
        return value;
    }

    /**
     * A table whose keys keep their type: each key and value is written as writeObject writes it.
     */
    public static Hashtable readHashtable(DataInput r) throws IOException {
        // Unlike the table case in readObject, no marker byte comes before the size, so this only
        // reads what writeHashtable wrote.
        int size = readVarInt(r);
        Hashtable<Object, Object> h = new Hashtable<>(initialCapacity(size));
        for (int i = 0; i < size; i++) {
            Object key = readObject(r);
            h.put(key, readObject(r));
        }
        return h;
    }

    public static void writeHashtable(Hashtable ht, DataOutput w) throws IOException {
        writeVarInt(ht.size(), w);
        for (Enumeration<?> e = ht.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            writeObject(key, w);
            writeObject(ht.get(key), w);
        }
    }

    public static Hashtable readLongTable(DataInput r) throws IOException {
        Hashtable<Integer,Long> result = null;
        // The size is read outside the try. A negative size runs no loop and gives an empty table;
        // any failure while reading entries is rethrown as an IOException naming the size.
        int size = readVarInt(r);
        int i;
        try {

            result = new Hashtable<Integer,Long>();
            for (i = 0; i < size; i++) {

                // Each entry is a varint int key followed by a varint long value, the order
                // writeLongTable uses.
                int key = readVarInt(r);
                long val = readVarLong(r);
                result.put(new Integer(key), new Long(val));
            }
        } catch (Exception e) {

            throw new IOException("Error reading "
                    + size + "b", e);
        }
        return result;
    }

    /**
     * Rebuilds the groups that writeVarInt wrote, lowest group first. The loop ends only at a byte
     * whose bit 7 is clear.
     */
    public static int readVarInt(DataInput r) throws IOException {
        int offset = 0;
        int result = 0;
        while (true) {
            byte b = r.readByte();
            result |= (b & ((1 << SLOT_SIZE) - 1)) << (offset * SLOT_SIZE);
            if ((b & (1 << SLOT_SIZE)) == 0) {
                // The top bit of the last slot is the sign; spread it over the higher bits
                if ((b & (1 << (SLOT_SIZE - 1))) != 0 && offset < MAX_VARIABLE_LENGTH_SLOTS_32 - 1) {
                    offset++;
                    // Example: for the single byte 0x7F, result is 0x7F and the OR with
                    // Integer.MAX_VALUE << 7 sets bits 7 to 31, which gives -1. On the fifth byte
                    // the bits already reach bit 31, so the guard skips this step.
                    result |= (Integer.MAX_VALUE << (offset * SLOT_SIZE));
                }
                return result;
            }
            offset++;
        }
    }

    public static Integer readNullableInt(DataInput r) throws IOException {
        Integer value = null;
        // A true flag means null, matching writeNullableInt. Otherwise a varint follows.
        if (!r.readBoolean()) {
            value = new Integer(readVarInt(r));
        }
        return value;
    }

    public static int[] readIntArray(DataInput r) throws IOException {
        int[] array;
        int size = readVarInt(r);
        // Any negative size gives null. writeIntArray writes null as 0, so through that path a
        // null array comes back empty.
        if (size < 0) {
            array = null;
        } else {
            try {
                if (size > MAX_ARRAY_LEN_20) {
                    throw new IllegalArgumentException();
                }
                array = new int[size];
                for (int i = 0; i < size; i++) {
                    array[i] = readVarInt(r);
                }
            } catch (Throwable e) {
                throw new IOException("Error reading "
                        + size + "b", e);
            }
        }
        return array;
    }

    /**
     * Same scheme as readVarInt, over up to 10 bytes; the guard stops sign extension at the tenth
     * byte, which already reaches bit 63.
     */
    public static long readVarLong(DataInput r) throws IOException {
        int offset = 0;
        long result = 0;

        while (true) {
            byte b = r.readByte();
            // The 1L mask keeps the whole expression in long arithmetic, so shifts up to 63 do not
            // wrap as they would for an int.
            result |= (b & ((1L << SLOT_SIZE) - 1)) << (offset * SLOT_SIZE);

            if ((b & (1 << SLOT_SIZE)) == 0) {
                // The top bit of the last slot is the sign; spread it over the higher bits
                if ((b & (1 << (SLOT_SIZE - 1))) != 0 && offset < MAX_VARIABLE_LENGTH_SLOTS_64 - 1) {
                    offset++;
                    result |= (Long.MAX_VALUE << (offset * SLOT_SIZE));
                }
                return result;
            }
            offset++;
        }
    }

    public static Long readNullableLong(DataInput r) throws IOException {
        // Unlike the varint helpers, the value here is a fixed 8-byte long. A true flag means
        // null.
        return r.readBoolean() ? null : new Long(r.readLong());
    }

    /**
     * Reads four bytes big-endian starting at index, the order intToBytes produces. The array must
     * have at least index + 4 bytes.
     */
    public static int readIntAt(byte[] field, int index) {
        return (((field[index + 0] & 0xFF) << 24) |
                ((field[index + 1] & 0xFF) << 16) |
                ((field[index + 2] & 0xFF) << 8) |
                ((field[index + 3] & 0xFF) << 0));
    }

    public static int[] bytesToIntArray(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            return readIntArray(dis);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Big-endian, like longToBytes. Only the first byte keeps its sign. The masked bytes fill
     * separate bit ranges, so the additions act as ORs. Example: 00 00 00 00 00 00 01 02 gives
     * 258.
     */
    public static long bytesToLong(byte[] readBuffer) {
        return (((long) readBuffer[0] << 56) +
                ((long) (readBuffer[1] & 255) << 48) +
                ((long) (readBuffer[2] & 255) << 40) +
                ((long) (readBuffer[3] & 255) << 32) +
                ((long) (readBuffer[4] & 255) << 24) +
                ((readBuffer[5] & 255) << 16) +
                ((readBuffer[6] & 255) << 8) +
                ((readBuffer[7] & 255) << 0));
    }

    /**
     * Counterpart of readNullableFloat: a flag, then a fixed 4-byte float.
     */
    public static void writeNullableFloat(Float value, DataOutput w) throws IOException {

        if (value == null) {
            w.writeBoolean(true);
        } else {
            w.writeBoolean(false);
            w.writeFloat(value);
        }
    }

    /**
     * Decodes the flag-plus-8-byte layout that nullableLongToBytes produces.
     */
    public static Long bytesToNullableLong(byte[] arr) {

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
            DataInputStream dis = new DataInputStream(bais);
            return readNullableLong(dis);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeLongTable(Hashtable time_slices, DataOutput w) throws IOException {
        // Null writes size 0. Every key must be an Integer and every value a Long, or the casts
        // throw ClassCastException.
        int size = time_slices != null ? time_slices.size() : 0;
        if (size > MAX_ARRAY_LEN_16) {
            throw new IllegalArgumentException();
        }
        writeVarInt(size, w);
        if (time_slices != null) {
            for (Enumeration<?> e = time_slices.keys(); e.hasMoreElements(); ) {

                Integer k = (Integer) e.nextElement();
                Long v = (Long) time_slices.get(k);

                writeVarInt(k, w);
                writeVarLong(v, w);
            }
        }
    }

    public static Date readDate(DataInput r) throws IOException {
        boolean isNull = r.readBoolean();
        if (isNull) {
            return null;
        } else {
            long time = r.readLong();
            return new Date(time);
        }
    }

    /**
     * A negative length gives null. The bytes are decoded as UTF-8, the charset writeString uses.
     */
    public static String readString(DataInput r) throws IOException {
        byte[] bytes = readByteArray(r);
        if (bytes == null) {
            return null;
        }
        return new String(bytes, "UTF-8");
    }

    public static short readShort(DataInput r) throws IOException {
        // A varint within the short range reads back unchanged; a larger one keeps only its low 16
        // bits.
        return (short) readVarInt(r);
    }

    public static boolean readBoolean2(DataInput r) throws IOException {
        return r.readBoolean();
    }

    /**
     * Null is written as length -1. The length counts UTF-8 bytes, not chars, so "é" has length 2.
     */
    public static void writeString(String value, DataOutput w) throws IOException {
        byte[] bytes = null;
        if (value != null) {
            bytes = value.getBytes("UTF-8");
        }
        writeByteArray(bytes, w);
    }

    /**
     * DataOutputStream writes one byte, 1 or 0, which bytesToBoolean reads back.
     */
    public static byte[] booleanToBytes(boolean value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(value);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Same container layout as writeObject, but table keys, byte arrays and all other values are
     * encrypted through cr with buf and a random IV drawn into scratch. The whole recursion shares
     * one scratch array, which is wiped after each use.
     */
    public static void writeSecureObject(Object obj, DataOutput w, ActionResolver cr, TextConverter conv, byte[] buf, byte[] scratch) throws IOException {
        if (obj instanceof Hashtable) {
            Hashtable<?, ?> ht = (Hashtable<?, ?>) obj;
            w.writeByte(MARKER_BYTE_OBJECT);
            writeVarInt(ht.size(), w);
            for (Enumeration<?> e = ht.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                Object val = ht.get(key);
                // Keys have no marker byte. Their ciphertext is written as a length-prefixed
                // array, and the value follows right after.
                byte[] pk = conv.toBytes(key.toString());
                RANDOM.nextBytes(scratch);
                byte[] keys = cr.applyWithIv(pk, buf, scratch);
                writeByteArray(keys, w);
                // Clearing scratch before the recursive call does not disturb it, because each
                // encryption refills scratch from RANDOM first.
                StringUtils2.clear(scratch);
                writeSecureObject(val, w, cr, conv, buf, scratch);
            }
        } else if (obj instanceof Vector) {
            Vector<?> vec = (Vector<?>) obj;
            w.writeByte(MARKER_BYTE_VECTOR);
            writeVarInt(vec.size(), w);
            for (int i = 0; i < vec.size(); i++) {
                Object item = vec.elementAt(i);
                writeSecureObject(item, w, cr, conv, buf, scratch);
            }
        } else if (obj instanceof byte[]) {
            RANDOM.nextBytes(scratch);
            byte[] val = cr.applyWithIv((byte[]) obj, buf, scratch);
            w.writeByte(MARKER_BYTE_ARRAY);
            writeByteArray(val, w);
            StringUtils2.clear(scratch);
        } else if (obj == NULL_MARKER) {
            w.writeByte(MARKER_NULL);
        } else {
            // Numbers, booleans and every other non-container type become text here, so
            // readSecureObject returns them as Strings.
            String str = obj.toString();
            w.writeByte(MARKER_SECURE_STR);
            byte[] ss = conv.toBytes(str);
            RANDOM.nextBytes(scratch);
            byte[] pp = cr.applyWithIv(ss, buf, scratch);
            writeByteArray(pp, w);
            StringUtils2.clear(scratch);
        }
    }

    /**
     * Same scheme as writeVarInt, using up to 10 bytes. Example: -65 becomes 0xBF then 0x7F, and
     * readVarLong turns 0x3F | 0x7F << 7 back into -65 by sign-extending from bit 14.
     */
    public static void writeVarLong(long value, DataOutput w) throws IOException {
        for (int i = 0; i < MAX_VARIABLE_LENGTH_SLOTS_64; i++) {
            byte bits = (byte) (value & ((1 << SLOT_SIZE) - 1));
            value >>= (SLOT_SIZE - 1);

            boolean signBitCleared = (value == 0 || value == -1);
            value >>= 1;

            byte signBit = (byte) (1 << SLOT_SIZE);
            byte constantBit = signBitCleared ? 0 : signBit;
            w.writeByte(bits | constantBit);
            if (signBitCleared) {
                break;
            }
        }
    }

    /**
     * A true flag means null. Otherwise false is followed by a varint, the layout readNullableInt
     * reads.
     */
    public static void writeNullableInt(Integer value, DataOutput w) throws IOException {
        if (value == null) {
            w.writeBoolean(true);
        } else {
            w.writeBoolean(false);
            writeVarInt(value, w);
        }
    }

    public static byte[] intArrayToBytes(int[] array) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeIntArray(array, dos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeIntVector(Vector vec, DataOutput w) throws IOException {
        // Null writes count 0, and every element must be an Integer. The bytes match
        // writeIntArray's, so readIntArray returns them as an int[].
        int size = vec != null ? vec.size() : 0;
        if (size > MAX_ARRAY_LEN_16) {
            throw new IllegalArgumentException();
        }
        writeVarInt(size, w);
        for (int i = 0; i < size; i++) {
            int k = (Integer) vec.elementAt(i);
            writeVarInt(k, w);
        }
    }

    public static void writeIntArray(int[] intArray, DataOutput w) throws IOException {
        // A null array is written as count 0. Arrays longer than 65535 throw
        // IllegalArgumentException before any byte is written.
        int count = intArray != null ? intArray.length : 0;
        if (count > MAX_ARRAY_LEN_16) {
            throw new IllegalArgumentException();
        }
        writeVarInt(count, w);
        for (int i = 0; i < count; i++) {
            writeVarInt(intArray[i], w);
        }
    }

    public static byte[] nullableLongToBytes(Long i) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeNullableLong(i, dos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Null gives an empty array, since writeObject has no encoding for a plain null.
     */
    public static byte[] objectToBytes(Object val) {
        try {
            if (val == null) {
                return EMPTY_BYTES;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(baos);
            writeObject(val, w);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Big-endian, the order readIntAt(result, 0) reads.
     */
    public static byte[] intToBytes(int mlock) {
        byte[] readBuffer = new byte[4];
        readBuffer[0] = (byte) (mlock >> 24);
        readBuffer[1] = (byte) (mlock >> 16);
        readBuffer[2] = (byte) (mlock >> 8);
        readBuffer[3] = (byte) (mlock >> 0);
        return readBuffer;
    }

    /**
     * Unsigned shifts put each byte in big-endian order, which bytesToLong reverses.
     */
    public static byte[] longToBytes(long mlong) {
        byte[] readBuffer = new byte[8];
        readBuffer[0] = (byte) (mlong >>> 56);
        readBuffer[1] = (byte) (mlong >>> 48);
        readBuffer[2] = (byte) (mlong >>> 40);
        readBuffer[3] = (byte) (mlong >>> 32);
        readBuffer[4] = (byte) (mlong >>> 24);
        readBuffer[5] = (byte) (mlong >>> 16);
        readBuffer[6] = (byte) (mlong >>> 8);
        readBuffer[7] = (byte) (mlong >>> 0);
        return readBuffer;
    }

    public static Object readObject(DataInput r) throws IOException {
        Object result;
        byte type = r.readByte();
        switch (type) {
            case MARKER_BYTE_OBJECT: {
                int size = readVarInt(r);
                Hashtable<Object,Object> h = new Hashtable<>(initialCapacity(size));
                for (int i = 0; i < size; i++) {
                    // Keys are read as plain strings with no marker, matching writeObject, which
                    // stores keys by toString.
                    Object key = readString(r);
                    Object val = readObject(r);
                    h.put(key, val);
                }
                result = h;
                break;
            }
            case MARKER_NULL:
                // Returns the shared sentinel rather than null, so a Vector keeps the element's
                // position.
                result = NULL_MARKER;
                break;
            case MARKER_BYTE_VECTOR: {
                int size = readVarInt(r);
                Vector<Object> vec = new Vector<>(initialCapacity(size));
                for (int i = 0; i < size; i++) {
                    Object item = readObject(r);
                    vec.addElement(item);
                }
                result = vec;
                break;
            }
            case MARKER_BYTE_BOOLEAN:
                result = new Boolean(r.readBoolean());
                break;
            case MARKER_BYTE_UNSIGNED_INT:
                result = new Integer(readVarInt(r));
                break;
            case MARKER_BYTE_VARIABLE_LENGTH_S64:
                result = new Long(readVarLong(r));
                break;
            case MARKER_BYTE_FLOAT64:
                result = new Double(r.readDouble());
                break;
            case MARKER_BYTE_ARRAY:
                result = readByteArray(r);
                break;
            case MARKER_BYTE_LONG_ARRAY: {
                long[] res = null;
                int size = readVarInt(r);
                try {
                    // Any negative size gives a null long[]. writeLongArray never writes one,
                    // because it encodes null as 0.
                    if (size < 0) {
                        res = null;
                    } else {
                        if (size > MAX_ARRAY_LEN_20) {
                            throw new IllegalArgumentException();
                        }
                        res = new long[size];
                        for (int i = 0; i < size; i++) {
                            res[i] = readVarLong(r);
                        }
                    }
                } catch (Exception e) {

                    throw new IOException("Error reading "
                            + size + "b", e);
                }
                result = res;
                break;
            }
            case MARKER_BYTE_STRING:
                result = readString(r);
                break;
            default:
                // Unknown markers, including MARKER_SECURE_STR, throw IllegalStateException.
                // bytesToObject catches only IOException, so this passes through without being
                // wrapped.
                throw new IllegalStateException();
        }
        return result;
    }

    public static Object bytesToObject(byte[] i) {
        try {
            if (StringUtils2.isEmpty(i)) {
                return null;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(i);
            DataInputStream dis = new DataInputStream(bais);
            return readObject(dis);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Combines two bytes big-endian into a short. Example: 0x01, 0x02 gives 258.
     */
    public static short bytesToShort(byte[] arr) {
        short i = (short) ((((short) arr[0] & 0xFF) << 8) |
                (((short) arr[1] & 0xFF) << 0));
        return i;
    }

    public static String bytesToString(byte[] storeData) {
        try {
            if (StringUtils2.isEmpty(storeData)) {
                return null;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(storeData);
            DataInputStream dis = new DataInputStream(bais);
            return readString(dis);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads only the first byte, true when it is non-zero. An empty array hits end of stream, and
     * that IOException is rethrown unchecked.
     */
    public static boolean bytesToBoolean(byte[] bArr) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bArr);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readBoolean();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reverses writeSecureObject and accepts only the five markers it writes; any other marker
     * throws IllegalStateException. Values written as secure strings come back as Strings,
     * whatever their type was.
     */
    public static Object readSecureObject(DataInput r, ActionResolver cr, TextConverter conv, byte[] buf) throws IOException {
        Object result;
        byte type = r.readByte();
        switch (type) {
            case MARKER_NULL:
                result = NULL_MARKER;
                break;
            case MARKER_BYTE_OBJECT: {
                int size = readVarInt(r);
                Hashtable<Object, Object> h = new Hashtable<>(initialCapacity(size));
                for (int i = 0; i < size; i++) {
                    byte[] storeData = readByteArray(r);
                    // The 2 equals the length of the scratch IV array that non_secy allocates.
                    byte[] plain = cr.decryptIvPrefixed(storeData, buf, 2);
                    String k = conv.fromBytes(plain);
                    Object val = readSecureObject(r, cr, conv, buf);
                    h.put(k, val);
                }
                result = h;
                break;
            }
            case MARKER_BYTE_VECTOR: {
                int size = readVarInt(r);
                Vector<Object> vec = new Vector<>(initialCapacity(size));
                for (int i = 0; i < size; i++) {
                    Object item = readSecureObject(r, cr, conv, buf);
                    vec.addElement(item);
                }
                result = vec;
                break;
            }
            case MARKER_BYTE_ARRAY: {
                byte[] storeData = readByteArray(r);
                result = cr.decryptIvPrefixed(storeData, buf, 2);
                break;
            }
            case MARKER_SECURE_STR: {
                byte[] storeData = readByteArray(r);
                byte[] plain = cr.decryptIvPrefixed(storeData, buf, 2);
                String str = conv.fromBytes(plain);
                result = str;
                break;
            }
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * A negative size throws. A size above 65535 still reads every entry; only the initial
     * capacity is capped.
     */
    private static int initialCapacity(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Error reading " + size + "b");
        }
        return Math.min(size, MAX_ARRAY_LEN_16);
    }

    /**
     * Writes a flag, then a fixed 8-byte long that readNullableLong reads back.
     */
    public static void writeNullableLong(Long value, DataOutput w) throws IOException {
        if (value == null) {
            w.writeBoolean(true);
        } else {
            w.writeBoolean(false);
            w.writeLong(value);
        }
    }

    /**
     * Unlike the other byte[] wrappers, input that StringUtils2.isEmpty accepts returns null
     * before any stream is opened.
     */
    public static Object secureBytesToObject(byte[] arr, ActionResolver cr, TextConverter conv, byte[] buf) {
        if (StringUtils2.isEmpty(arr)) {
            return null;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
            DataInputStream dis = new DataInputStream(bais);
            return readSecureObject(dis, cr, conv, buf);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
