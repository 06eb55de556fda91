/*
 * Tests the SelectionDialog that an OptionScreen opens for a ChoiceItem segment. openOptions
 * selects option 202 on the main menu category screen and waits until both the screen state and
 * the current page show the options screen; HeaderFooterBarTest reuses it. The first test checks
 * that the dialog lists the choice's rows with the current value selected, that the footer's back
 * leaves the screen in place, and that the title's close button closes the dialog. The second test
 * starts an activity with only a server running and walks through the first-run language screen to
 * the main menu.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.menu.ControllerStateMenuOptions;
import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import standin.StandInServer;
import ui.settings.ChoiceItem;

/**
 * The dialog that the options screen opens for an option with a list of values: it lists them
 * with the current one marked, and while it is open the footer's back stays on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /** Opens the options screen from the main menu of a started client. */
    public static OptionScreen openOptions(final ScreenManager manager) throws Exception {
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(202);
        // Both conditions are needed because the screen state and the page are separate fields,
        // and they may not change at the same moment.
        ClientStart.await(() -> manager.currentScreen instanceof ControllerStateMenuOptions && manager.currentPage instanceof OptionScreen);
        return (OptionScreen) manager.currentPage;
    }

    @Test
    public void listsTheValuesAndKeepsTheScreenWhileOpen() throws Exception {
        start = ClientStart.toMainMenu();
        ScreenManager manager = start.activity.screenManager;
        OptionScreen screen = openOptions(manager);
        // The scan has no upper bound, so it relies on the options form holding at least one
        // ChoiceItem.
        int index = 0;
        while (!(screen.form.getSegment(index) instanceof ChoiceItem)) {
            index++;
        }
        ChoiceItem choice = (ChoiceItem) screen.form.getSegment(index);

        screen.onItemSelected(index, null);
        SelectionDialog dialog = screen.dialog;
        assertTrue(dialog.isShowing());
        // There is one row per display value, in the same order, and a row is selected only when
        // its index equals selectedIndex.
        assertEquals(choice.displayValues.length, dialog.selectionList.container.getChildCount());
        for (int i = 0; i < choice.displayValues.length; i++) {
            View row = dialog.selectionList.container.getChildAt(i);
            assertEquals(choice.displayValues[i], ((TextView) row.findViewById(R.id.ListViewItemText)).getText().toString());
            assertEquals(i == choice.selectedIndex, row.isSelected());
        }

        // While the dialog is open, back from the footer leaves the manager in
        // ControllerStateMenuOptions.
        screen.footerBar.onClick(screen.footerBar.backButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.currentScreen instanceof ControllerStateMenuOptions);

        // The close button in the dialog's title bar closes the dialog.
        dialog.rootView.findViewById(R.id.SelectionDialogTitleCloseButton).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The first run asks for the language on an options screen: its row and its dialog show texts
     * and the languages' names, and the language picked there leads on to the main menu.
     */
    @Test
    public void theFirstRunsLanguageScreenOffersTheLanguagesByName() throws Exception {
        // serve starts only the server; unlike toMainMenu it does not bring a client up, so the
        // newly built activity begins with the language screen.
        StandInServer server = ClientStart.serve();
        // The finally block stops the server even when an assertion or a wait fails.
        try {
            final ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
            ClientStart.await(() -> activity.visibleScreen instanceof OptionScreen);
            OptionScreen screen = (OptionScreen) activity.visibleScreen;
            // The first segment of the form shows "Language".
            assertEquals("Language", screen.form.getValueString(0));

            screen.onItemSelected(0, null);
            SelectionDialog dialog = screen.dialog;
            assertEquals("Language", ((TextView) dialog.rootView.findViewById(R.id.SelectionDialogTitle)).getText().toString());
            // The first row is English, and picking it leads on to the main menu category screen.
            View english = dialog.selectionList.container.getChildAt(0);
            assertEquals("English", ((TextView) english.findViewById(R.id.ListViewItemText)).getText().toString());
            english.performClick();
            ClientStart.await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        } finally {
            server.stop();
        }
    }
}
