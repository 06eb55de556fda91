/*
 * Checks ValueFormatter's checks on tile answers: checkValue and checkBuckets return null when the
 * input is accepted and a non-null result when it is refused. defaultRatioB gives a default range
 * for a tile kind.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks that tile answers pass before a tile screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class ValueFormatterTest {

    @Test
    public void valueMustLieWithinTheTileRange() {
        assertNull(ValueFormatter.checkValue("2.5", 0f, 5f));
        // The upper bound is inclusive: 5 is accepted with a maximum of 5, while 7 is refused.
        assertNull(ValueFormatter.checkValue("5", 0f, 5f));
        assertNotNull(ValueFormatter.checkValue("7", 0f, 5f));
    }

    @Test(expected = NumberFormatException.class)
    public void valueThatIsNoNumberThrows() {
        // Text that is not a number is not caught, so the NumberFormatException reaches the
        // caller.
        ValueFormatter.checkValue("many", 0f, 5f);
    }

    @Test
    public void tilesSpanOneOrTwoCells() {
        // For kind 101, a span of 2 with a null third argument passes, while spans of 3 and 1 are
        // refused.
        assertNull(ValueFormatter.checkBuckets((byte) 101, (byte) 2, null));
        assertNotNull(ValueFormatter.checkBuckets((byte) 101, (byte) 3, (byte) 1));
        assertNotNull(ValueFormatter.checkBuckets((byte) 101, (byte) 1, (byte) 0));
    }

    @Test
    public void ratingIsReadFromZeroToFive() {
        assertEquals(5f, ValueFormatter.defaultRatioB((byte) 106), 0f);
        // Kind 106 yields 5 and kind 104 yields 100.
        assertEquals(100f, ValueFormatter.defaultRatioB((byte) 104), 0f);
    }
}
