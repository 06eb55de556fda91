/*
 * Checks that SerialCodec reads back exactly what it writes. The plain path covers variable-length
 * numbers and nested Hashtable and Vector values through objectToBytes and bytesToObject. The
 * secured path covers non_secy and secureBytesToObject, which share an XOR resolver, a UTF-8
 * converter and a salt.
 */
package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cipher.ActionResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tagged binary encoding that the sync protocol and the stores read and write. */
@RunWith(RobolectricTestRunner.class)
public class SerialCodecTest {

    @Test
    public void variableLengthNumbersSurviveTheirBoundaries() throws Exception {
        // Neighbours of 64 and 8192, the negatives -64 and -65, and the int and long extremes test
        // each boundary from both sides.
        long[] longs = {0, 1, -1, 63, 64, -64, -65, 8191, 8192, Integer.MAX_VALUE, Integer.MIN_VALUE,
                Long.MAX_VALUE, Long.MIN_VALUE};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long value : longs) {
            SerialCodec.writeVarLong(value, out);
            SerialCodec.writeVarInt((int) value, out);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (long value : longs) {
            assertEquals(value, SerialCodec.readVarLong(in));
            assertEquals((int) value, SerialCodec.readVarInt(in));
        }
        // End of stream here shows the readers consumed exactly the bytes the writers produced.
        assertEquals(-1, in.read());
    }

    @Test
    public void nestedTablesAndListsRoundTrip() {
        Vector list = new Vector();
        list.addElement("text");
        list.addElement(Long.valueOf(-42));
        list.addElement(Boolean.TRUE);
        Hashtable table = new Hashtable();
        table.put("list", list);
        table.put("bytes", new byte[] {1, 2, 3});
        table.put("umlaut", "\u00e4\u00f6\u00fc");

        Hashtable back = (Hashtable) SerialCodec.bytesToObject(SerialCodec.objectToBytes(table));

        // Vector equality compares each element with equals, so -42 must come back as a Long, not
        // an Integer.
        assertEquals(list, back.get("list"));
        // Byte arrays are compared by content because arrays only have identity equals.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("bytes"));
        // Non-ASCII letters take several bytes in UTF-8, so this checks that text length and
        // content are encoded in bytes.
        assertEquals("\u00e4\u00f6\u00fc", back.get("umlaut"));
    }

    /** XOR with the key and the IV, which the secure encoding hands on. */
    private static final ActionResolver XOR = new ActionResolver(new byte[] {0x5a, 0x33}) {
        @Override
        public byte[] transform(byte[] data, byte[] iv) {
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // XOR with the same key and IV undoes itself, so this one method both seals and
                // opens. The two-byte key and the IV repeat cyclically over the data.
                out[i] = (byte) (data[i] ^ key[i % key.length] ^ iv[i % iv.length]);
            }
            return out;
        }

        @Override
        public boolean isPassthrough() {
            return false;
        }
    };

    private static final TextConverter UTF8 = new TextConverter() {
        @Override
        public byte[] toBytes(String text) {
            return text.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String fromBytes(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    };

    @Test
    public void securedObjectsHideTheirTextAndRoundTrip() {
        byte[] salt = {9, 8, 7};
        Hashtable table = new Hashtable();
        table.put("secretKey", "secretValue");
        Vector list = new Vector();
        list.addElement(new byte[] {4, 5});
        table.put("list", list);

        byte[] sealed = SerialCodec.non_secy(table, XOR, UTF8, salt);
        // ISO-8859-1 maps every byte to one char, so contains searches the raw bytes without
        // decoding failures.
        String raw = new String(sealed, StandardCharsets.ISO_8859_1);
        assertTrue(!raw.contains("secret"));

        Hashtable back = (Hashtable) SerialCodec.secureBytesToObject(sealed, XOR, UTF8, salt);
        assertEquals("secretValue", back.get("secretKey"));
        assertArrayEquals(new byte[] {4, 5}, (byte[]) ((Vector) back.get("list")).elementAt(0));
        // A sealed null must open to null.
        assertNull(SerialCodec.secureBytesToObject(SerialCodec.non_secy(null, XOR, UTF8, salt), XOR, UTF8, salt));
    }

    @Test
    public void theSameValueSealedTwiceGivesOtherBytes() {
        byte[] salt = {9, 8, 7};
        Vector list = new Vector();
        for (int i = 0; i < 4; i++) {
            list.addElement("same text");
        }

        byte[] first = SerialCodec.non_secy(list, XOR, UTF8, salt);
        byte[] second = SerialCodec.non_secy(list, XOR, UTF8, salt);

        // Sealing the same list with the same resolver and salt must give different bytes each
        // time, yet both must open.
        assertFalse(Arrays.equals(first, second));
        assertEquals(list, SerialCodec.secureBytesToObject(second, XOR, UTF8, salt));
    }
}
