package ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A setting with a list of values, as the options screen lists and shows it. */
public class ChoiceItemTest {

    @Test
    public void showsEachValueWithItsUnitAndFindsTheCurrentOne() {
        ChoiceItem item = new ChoiceItem(85, "Autosync", new Object[]{1, 5, 10}, null, 5, "min");
        assertArrayEquals(new String[]{"1 min", "5 min", "10 min"}, item.displayValues);
        assertEquals(1, item.selectedIndex);
        assertEquals("5 min", item.getText());
        assertEquals("Autosync", item.data);

        ChoiceItem unknown = new ChoiceItem(86, "Style", new Object[]{0, 1}, new String[]{"List", "Grid"}, 7, null);
        assertEquals(-1, unknown.selectedIndex);
        assertEquals("", unknown.getText());
    }
}
