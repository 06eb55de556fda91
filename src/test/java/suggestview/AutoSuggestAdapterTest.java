/*
 * Builds adapters over the same four city names and runs their filters, reading the match count
 * after the main looper has been idled. The byte passed after the list selects the matching mode:
 * 0 matches the input anywhere in a value and 1 only at its start, and both ignore case. setValues
 * replaces both the list the filter searches and that mode.
 */
package suggestview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The suggestions that an auto-suggest field offers for the typed text, as setupField builds them. */
@RunWith(RobolectricTestRunner.class)
public class AutoSuggestAdapterTest {

    @Test
    public void suggestsValuesContainingOrStartingWithTheInput() {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).create().get();
        AutoSuggestEditText field = new AutoSuggestEditText(activity, null);
        AutoSuggestAdapter anywhere = new AutoSuggestAdapter(field, activity, android.R.layout.simple_list_item_1,
                Arrays.asList("Berlin", "Hamburg", "Bern", "Oberhausen"), (byte) 0, (byte) 0);
        anywhere.getFilter().filter("BER");
        // Filter results are published through the main looper, so the count changes only after
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Berlin, Bern and Oberhausen contain "BER" when case is ignored; Hamburg does not.
        assertEquals(3, anywhere.getCount());

        AutoSuggestAdapter atStart = new AutoSuggestAdapter(field, activity, android.R.layout.simple_list_item_1,
                Arrays.asList("Berlin", "Hamburg", "Bern", "Oberhausen"), (byte) 1, (byte) 0);
        atStart.getFilter().filter("ber");
        shadowOf(Looper.getMainLooper()).idle();
        // Only Berlin and Bern begin with "ber", so Oberhausen drops out and Berlin stays first.
        assertEquals(2, atStart.getCount());
        assertEquals("Berlin", atStart.getItem(0));

        // Hamburg holds "bur" only inside the word, so the count of 1 below shows that the 0 given
        // here replaced the constructor's 1.
        atStart.setValues(Arrays.asList("Hamburg"), (byte) 0);
        atStart.getFilter().filter("bur");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, atStart.getCount());
    }
}
