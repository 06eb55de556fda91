package com.zenlaro.client.android.ui.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.menu.MainMenuCategory;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import app.style.Point2;
import app.wrapper.SectionAdapter;
import dialog.ItemListDialog;
import dialog.SelectionDialogTest;
import form.ActionMenuItem;

/** The header and footer bars of a screen, as the options screen sets them up. */
@RunWith(RobolectricTestRunner.class)
public class HeaderFooterBarTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void theHeaderShowsTheTitleAndTheFootersBackLeavesTheScreen() throws Exception {
        start = ClientStart.toMainMenu();
        final ScreenManager manager = start.activity.screenManager;
        OptionScreen screen = SelectionDialogTest.openOptions(manager);
        assertEquals(screen.form.getTitle(), screen.headerBar.titleView.getText().toString());

        screen.footerBar.onClick(screen.footerBar.backButton);
        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory);
    }

    @Test
    public void theHeadersOverflowListsTheMenuItemsInAListDialog() throws Exception {
        start = ClientStart.toMainMenu();
        OptionScreen screen = SelectionDialogTest.openOptions(start.activity.screenManager);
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
