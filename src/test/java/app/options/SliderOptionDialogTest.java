package app.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.menu.ControllerStateMenuOptions;
import app.menu.MainMenuCategory;
import app.render2.TypedValue2;
import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import ui.settings.LongItem;

/**
 * The dialog that the options screen opens for a numeric option with bounds, styled by the
 * options form that the running app shows: apply keeps it open until the number is in range.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderOptionDialogTest {

    private static void await(ScreenManager manager, Class<?> state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000L;
        while (!state.isInstance(manager.currentScreen) || manager.currentPage == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + state.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    @Test
    public void applyKeepsTheDialogOpenUntilTheNumberIsInRange() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        ScreenManager manager = activity.screenManager;
        await(manager, MainMenuCategory.class);
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(202);
        await(manager, ControllerStateMenuOptions.class);
        OptionScreen screen = (OptionScreen) manager.currentPage;

        final TypedValue2[] sent = new TypedValue2[1];
        LongItem item = new LongItem(85, "Interval", 5, 1, 10);
        SliderOptionDialog dialog = new SliderOptionDialog(item, new OptionListener() {
            @Override
            public void runElementAction(TypedValue2 element) {
                sent[0] = element;
            }
        }, screen.form);
        assertEquals(9, dialog.slider.getMax());

        dialog.field.setText("11");
        dialog.onClick(dialog.confirmButton);
        dialog.field.setText("x");
        dialog.onClick(dialog.confirmButton);
        assertNull(sent[0]);

        dialog.field.setText("7");
        dialog.onClick(dialog.confirmButton);
        assertSame(item, sent[0]);
        assertEquals(7L, item.value);
    }
}
