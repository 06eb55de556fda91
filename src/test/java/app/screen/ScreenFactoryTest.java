/*
 * Checks that the screen factory of a freshly created activity returns the expected screen class
 * for each screen type number, with type 9999 yielding ErrorScreen. The factory is reached through
 * the activity's screen manager, and that manager is passed back into every create call.
 */
package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.util.ScreenSize;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

/**
 * The screen that ScreenManager opens for each screen type that a controller state names; each
 * screen must take the kind of model its states hand over (InfoScreen a Selectable, OptionScreen a
 * Block, SyncStatusScreen an Item, SyncScreen a Record).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenFactoryTest {

    @Test
    public void eachScreenTypeOpensItsScreen() {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).create().get();
        ScreenManager manager = activity.screenManager;
        ScreenFactory factory = manager.screenFactory;
        ScreenSize size = new ScreenSize(480, 800);
        // The two arrays are parallel: types[i] must produce screens[i]. A new type needs its
        // class added at the same index.
        int[] types = {1, 4, 5, 6, 7, 21, 9999};
        Class<?>[] screens = {MainMenuCategoryScreen.class, SyncStatusScreen.class, SyncScreen.class, InfoScreen.class,
                OptionScreen.class, DialogScreen.class, ErrorScreen.class};
        for (int i = 0; i < types.length; i++) {
            // The model is null for every type, so each screen has to be built without one. The
            // message names the type that failed.
            assertEquals("type " + types[i], screens[i], factory.create(types[i], null, size, manager).getClass());
        }
    }
}
