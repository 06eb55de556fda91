package com.zenlaro.client.android.ui.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.menu.ControllerStateMenuOptions;
import app.menu.MainMenuCategory;
import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import app.style.Point2;
import app.wrapper.SectionAdapter;
import dialog.ItemListDialog;
import form.ActionMenuItem;

/** The header and footer bars of a screen, as the options screen sets them up. */
@RunWith(RobolectricTestRunner.class)
public class HeaderFooterBarTest {

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    private static OptionScreen openOptions(final ScreenManager manager) throws Exception {
        await(() -> manager.currentScreen instanceof MainMenuCategory && manager.currentPage != null);
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(202);
        await(() -> manager.currentScreen instanceof ControllerStateMenuOptions && manager.currentPage instanceof OptionScreen);
        return (OptionScreen) manager.currentPage;
    }

    @Test
    public void theHeaderShowsTheTitleAndTheFootersBackLeavesTheScreen() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        final ScreenManager manager = activity.screenManager;
        OptionScreen screen = openOptions(manager);
        assertEquals(screen.form.getTitle(), screen.headerBar.titleView.getText().toString());

        screen.footerBar.onClick(screen.footerBar.backButton);
        await(() -> manager.currentScreen instanceof MainMenuCategory);
    }

    @Test
    public void theHeadersOverflowListsTheMenuItemsInAListDialog() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        OptionScreen screen = openOptions(activity.screenManager);
        HeaderBar header = screen.headerBar;
        ActionMenuItem help = new ActionMenuItem(244, (short) 1, null, false, (short) 0, 7, (byte) 0, null, "Help",
                Point2.DEFAULT, "", false);
        header.setMenuData(new SectionAdapter(new ActionMenuItem[] {help}, (byte) 0, 0, (byte) 2, false, null),
                screen.form.getValueProvider(), screen.form.getStyle(), true, null);

        ViewGroup overflow = (ViewGroup) header.rightButtonStrip.getChildAt(header.rightButtonStrip.getChildCount() - 1);
        IconButton threeDots = (IconButton) overflow.getChildAt(0);
        assertEquals(IconButton.ButtonType.THREEDOT, threeDots.getType());
        header.onIconButtonClick(threeDots);

        ItemListDialog menu = header.threeDotMenu;
        assertTrue(menu.isShowing());
        assertEquals(1, menu.content.getChildCount());
        assertSame(help, menu.content.getChildAt(0).getTag());
    }
}
