package app.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.render2.TypedValue2;
import app.settings.DefaultDialogConfig;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import ui.settings.LongItem;

/** The dialog that the options screen opens for a numeric platform option with bounds. */
@RunWith(RobolectricTestRunner.class)
public class SliderOptionDialogTest {

    @Test
    public void applyKeepsTheDialogOpenUntilTheNumberIsInRange() {
        Robolectric.buildActivity(ZenlaroClientMain43.class).create();
        final TypedValue2[] sent = new TypedValue2[1];
        LongItem item = new LongItem(85, "Interval", 5, 1, 10);
        SliderOptionDialog dialog = new SliderOptionDialog(item, new OptionListener() {
            @Override
            public void runElementAction(TypedValue2 element) {
                sent[0] = element;
            }
        }, new DefaultDialogConfig(0));

        dialog.field.setText("11");
        dialog.onClick(dialog.confirmButton);
        assertNull(sent[0]);
        dialog.field.setText("x");
        assertFalse(dialog.apply());

        dialog.field.setText("7");
        dialog.onClick(dialog.confirmButton);
        assertSame(item, sent[0]);
        assertEquals(7L, item.value);
        assertTrue(dialog.slider.getMax() == 9);
    }
}
