/*
 * Four tests pin StringUtils2's static helpers with fixed inputs. They cover decimal formatting,
 * splitting, key replacement, part extraction, and the hex text form of bytes and numbers.
 */
package app.util3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules that answers, keys and stored values go through. */
@RunWith(RobolectricTestRunner.class)
public class StringUtils2Test {

    @Test
    public void formatsDecimalPlacesWithPaddingAndHalfEvenRounding() {
        assertEquals("3.500", StringUtils2.formatDecimalPlaces(3.5, 3));
        // A whole number still gets zeros up to the requested places: 3.0 with 2 places gives
        // "3.00".
        assertEquals("3.00", StringUtils2.formatDecimalPlaces(3.0, 2));
        // The double nearest 2.675 lies just below it, so rounding to two places gives 2.67.
        assertEquals("2.67", StringUtils2.format(2.675, 2));
    }

    @Test
    public void splitsKeepingEmptyParts() {
        // Empty parts between two adjacent separators and after a trailing one are kept: "a,,b,"
        // splits into four parts.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils2.split("a,,b,", ","));
        // A null text gives null, not an empty array.
        assertNull(StringUtils2.split(null, ","));
    }

    @Test
    public void replacesKeysAndTakesPartsOfText() {
        Hashtable values = new Hashtable();
        values.put("%name%", "Ann");
        assertEquals("Hello Ann!", StringUtils2.translate(values, "Hello %name%!"));
        // Part indexes start at zero, so index 1 of "a¤b¤c" is "b"; an index past the last part
        // gives null.
        assertEquals("b", StringUtils2.getPart("a\u00a4b\u00a4c", '\u00a4', 1));
        assertNull(StringUtils2.getPart("a\u00a4b", '\u00a4', 5));
    }

    @Test
    public void binaryValuesStandAsHexBetweenMarkers() {
        byte[] value = {0, 75, 86, (byte) 0xff};
        String text = StringUtils2.bytesToString(value);
        // Each byte becomes two lowercase hex digits, 0xff as "ff", so four bytes give eight
        // characters; stringToBytes turns them back into the same bytes.
        assertEquals("004b56ff", text);
        assertArrayEquals(value, StringUtils2.stringToBytes(text));
        // 300 goes to text with intToString and back with stringToLong, and must come back as 300.
        assertEquals(300L, StringUtils2.stringToLong(StringUtils2.intToString(300)));
    }
}
