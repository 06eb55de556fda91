package app.menu;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.screen.InfoScreen;
import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import app.screen.SyncScreen;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

/**
 * The flow from the start to the main menu, from its tool bar to the options (event 202) and back
 * (241), through the EventProcessor, the controller states and ScreenManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    @Test
    public void startReachesTheMainMenuAndTheOptionsOpenAndClose() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(202);
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof ControllerStateMenuOptions && manager.currentPage instanceof OptionScreen;
            }
        });

        manager.currentPage.send(241);
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen;
            }
        });
    }

    private static ScreenManager startAtMainMenu() throws InterruptedException {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        final ScreenManager manager = activity.screenManager;
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen;
            }
        });
        return manager;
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
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof ControllerStateMenuInfo && manager.currentPage instanceof InfoScreen;
            }
        });
        List<String> labels = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.InfoScreenItemLabel, labels);
        assertTrue(labels.toString(), labels.contains("Vendor") && labels.contains("Version"));
    }

    /**
     * A sync (event 200) runs against the stand-in server and ends on the sync screen, which shows
     * the sync manager's result text; back (241) returns to the main menu.
     */
    @Test
    public void syncEndsOnTheSyncScreenWithItsResult() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(200);
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof SyncDoneState && manager.currentPage instanceof SyncScreen;
            }
        });
        List<String> status = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.SyncScreenSyncStatusTextView, status);
        assertEquals(((SyncDoneState) manager.currentScreen).getLabel(), status.get(0));

        manager.currentPage.send(241);
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen;
            }
        });
    }
}
