package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screen.InfoScreen;
import app.screen.MainMenuCategoryScreen;
import app.screen.ScreenManager;
import app.screen.SyncScreen;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.R;

/**
 * The flow from the main menu's tool bar to the info screen (event 201) and through a sync (200)
 * and back (241), through the EventProcessor, the controller states and ScreenManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    private ScreenManager startAtMainMenu() throws Exception {
        start = ClientStart.toMainMenu();
        return start.activity.screenManager;
    }

    private static void collectTexts(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The info screen (event 201) lists the rows of ControllerStateMenuInfo under their labels. */
    @Test
    public void infoScreenShowsTheInfoRows() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(201);
        ClientStart.await(() -> manager.currentScreen instanceof ControllerStateMenuInfo && manager.currentPage instanceof InfoScreen);
        List<String> labels = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.InfoScreenItemLabel, labels);
        assertTrue(labels.toString(), labels.contains("Vendor") && labels.contains("Version"));
    }

    /**
     * A sync (event 200) runs against the stand-in server and, with the option to show its result
     * on, ends on the sync screen, which shows the sync manager's result text; back (241) returns
     * to the main menu.
     */
    @Test
    public void syncEndsOnTheSyncScreenWithItsResult() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        // the option to show the result of a sync (key 68), as the options screen sets it
        start.activity.startup.manager.syncHelper.syncSilentShowResult = true;
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(200);
        ClientStart.await(() -> manager.currentScreen instanceof SyncDoneState && manager.currentPage instanceof SyncScreen);
        List<String> status = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.SyncScreenSyncStatusTextView, status);
        assertEquals(((SyncDoneState) manager.currentScreen).getLabel(), status.get(0));

        manager.currentPage.send(241);
        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen);
    }
}
