/*
 * Checks the dialog the options screen opens for a bounded numeric option. The test builds the
 * dialog with the options screen's form and a listener that records what it receives. It then
 * types values into the field and presses the confirm button. Out-of-range and non-numeric input
 * must reach no listener. A valid number must be written into the item and the item handed back.
 */
package app.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render2.TypedValue2;
import app.screen.OptionScreen;
import com.zenlaro.client.android.app.ClientStart;
import dialog.SelectionDialogTest;
import ui.settings.LongItem;

/**
 * The dialog that the options screen opens for a numeric option with bounds, styled by the
 * options form that the running app shows: apply keeps it open until the number is in range.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderOptionDialogTest {

    private ClientStart start;

    @After
    public void stop() {
        // Stays null if toMainMenu threw before assigning it, and then there is nothing to stop.
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void applyKeepsTheDialogOpenUntilTheNumberIsInRange() throws Exception {
        start = ClientStart.toMainMenu();
        OptionScreen screen = SelectionDialogTest.openOptions(start.activity.screenManager);

        final TypedValue2[] sent = new TypedValue2[1];
        LongItem item = new LongItem(85, "Interval", 5, 1, 10);
        SliderOptionDialog dialog = new SliderOptionDialog(item, new OptionListener() {
            @Override
            public void runElementAction(TypedValue2 element) {
                sent[0] = element;
            }
        }, screen.form);
        // The item is built with 5, 1 and 10 as its last arguments, and the slider's maximum must
        // come out as 9, which is 10 minus 1.
        assertEquals(9, dialog.slider.getMax());

        // 11 lies above the item's upper argument 10, and "x" is no number at all; after both
        // confirms the listener must still have received nothing.
        dialog.field.setText("11");
        dialog.onClick(dialog.confirmButton);
        dialog.field.setText("x");
        dialog.onClick(dialog.confirmButton);
        assertNull(sent[0]);

        // 7 lies within 1 to 10, so the confirm goes through: the listener gets the very item
        // object back, its value now the long 7.
        dialog.field.setText("7");
        dialog.onClick(dialog.confirmButton);
        assertSame(item, sent[0]);
        assertEquals(7L, item.value);
    }
}
