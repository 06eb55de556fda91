package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.menu.ControllerStateMenuOptions;
import app.menu.MainMenuCategory;
import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import ui.settings.ChoiceItem;

/**
 * The dialog that the options screen opens for an option with a list of values: it lists them
 * with the current one marked, and while it is open the footer's back stays on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    static void await(ScreenManager manager, Class<?> state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000L;
        while (!state.isInstance(manager.currentScreen) || manager.currentPage == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + state.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    /** Starts the client and opens its options screen from the main menu. */
    static OptionScreen openOptions(ScreenManager manager) throws InterruptedException {
        await(manager, MainMenuCategory.class);
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(202);
        await(manager, ControllerStateMenuOptions.class);
        return (OptionScreen) manager.currentPage;
    }

    @Test
    public void listsTheValuesAndKeepsTheScreenWhileOpen() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        ScreenManager manager = activity.screenManager;
        OptionScreen screen = openOptions(manager);
        int index = 0;
        while (!(screen.form.getSegment(index) instanceof ChoiceItem)) {
            index++;
        }
        ChoiceItem choice = (ChoiceItem) screen.form.getSegment(index);

        screen.onItemSelected(index, null);
        SelectionDialog dialog = screen.dialog;
        assertTrue(dialog.isShowing());
        assertEquals(choice.displayValues.length, dialog.selectionList.container.getChildCount());
        for (int i = 0; i < choice.displayValues.length; i++) {
            View row = dialog.selectionList.container.getChildAt(i);
            assertEquals(choice.displayValues[i], ((TextView) row.findViewById(R.id.ListViewItemText)).getText().toString());
            assertEquals(i == choice.selectedIndex, row.isSelected());
        }

        screen.footerBar.onClick(screen.footerBar.backButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.currentScreen instanceof ControllerStateMenuOptions);

        dialog.rootView.findViewById(R.id.SelectionDialogTitleCloseButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
