/*
 * Checks ItemSpec ordering and cell width. With a last argument of 0, specs order by the byte
 * position and then by the int. With 1 they order by text. measureWidth returns the wider of two
 * measured texts.
 */
package app.layout;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order of the answers of a horizontal group and the width of their cells. */
@RunWith(RobolectricTestRunner.class)
public class ItemSpecTest {

    @Test
    public void cellsSortByPositionOrByText() {
        ItemSpec first = new ItemSpec(4, (byte) 1, (byte) 0, "Zebra", (byte) 0);
        ItemSpec second = new ItemSpec(2, (byte) 2, (byte) 0, "Apple", (byte) 0);
        // With byte 1 against byte 2, first sorts before second even though its int 4 is larger.
        assertTrue(first.compareTo(second) < 0);
        ItemSpec byTextFirst = new ItemSpec(4, (byte) 1, (byte) 0, "zebra", (byte) 1);
        ItemSpec byTextSecond = new ItemSpec(2, (byte) 2, (byte) 0, "Apple", (byte) 1);
        assertTrue(byTextFirst.compareTo(byTextSecond) > 0);
        ItemSpec same = new ItemSpec(9, (byte) 1, (byte) 0, "Zebra", (byte) 0);
        // Equal bytes fall back to the int: 4 comes before 9.
        assertTrue(first.compareTo(same) < 0);
    }

    @Test
    public void cellIsAsWideAsItsWiderLine() {
        // The widths are 3 and 6, so the result is 6.
        assertTrue(ItemSpec.measureWidth("abc", null, "abcdef", null, (text, style) -> text.length()) == 6);
        // Null and empty texts give 0, even though the measurer would return 99, so they are never
        // measured.
        assertTrue(ItemSpec.measureWidth(null, null, "", null, (text, style) -> 99) == 0);
    }
}
