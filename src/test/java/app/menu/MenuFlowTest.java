package app.menu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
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
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        final ScreenManager manager = activity.screenManager;
        await(new Condition() {
            public boolean holds() {
                return manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen;
            }
        });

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
}
