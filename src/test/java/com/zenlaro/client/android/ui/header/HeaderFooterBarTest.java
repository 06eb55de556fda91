/*
 * Tests a screen's header and footer bars on a client that ClientStart has brought to the main
 * menu. The first test opens the options screen through SelectionDialogTest.openOptions, compares
 * the header title with the form title, and leaves the screen through the footer's back button.
 * The second test opens a question screen and hands one ActionMenuItem, wrapped in a
 * SectionAdapter, to both the header and the footer. It then checks that each bar's overflow
 * button opens a list holding that same item. Screen changes are asynchronous, so the tests wait
 * on conditions through ClientStart.await.
 */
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
import app.screen.SynevelLinearScreen;
import app.style.Point2;
import app.wrapper.SectionAdapter;
import com.zenlaro.client.android.ui.footer.FooterBar;
import dialog.SelectionDialogTest;
import form.ActionMenuItem;
import formdata.MapDataSource;

/** The header and footer bars of a screen, as the screen sets them up. */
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
        // The header's title view shows the same text as the form's getTitle.
        assertEquals(screen.form.getTitle(), screen.headerBar.titleView.getText().toString());

        // Back from the footer returns to the main menu, and await blocks until the current screen
        // is a MainMenuCategory.
        screen.footerBar.onClick(screen.footerBar.backButton);
        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory);
    }

    /**
     * A question screen hands its menu entries, icons and menu style (MapDataSource.getMenuStyle)
     * to its header and footer as SynevelLinearScreen does; their overflow buttons open the list.
     * The stand-in's questions hold no menu entries (ScreenBase.buildAnswerArray), so one is given.
     */
    @Test
    public void theScreensOverflowButtonsListItsMenuItemsInAListDialog() throws Exception {
        start = ClientStart.toMainMenu();
        final ScreenManager manager = start.activity.screenManager;
        ClientStart.tapEntry(start.activity, 100);
        // The wait also requires view2 to be set, so that the screen's content is built before its
        // header and controller are used.
        ClientStart.await(() -> manager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) manager.currentPage).view2 != null);
        SynevelLinearScreen screen = (SynevelLinearScreen) manager.currentPage;
        MapDataSource item = screen.item;
        // Only the title "Help" and the identity of this object are checked later; the other
        // constructor arguments are not examined.
        ActionMenuItem help = new ActionMenuItem(244, (short) 1, null, false, (short) 0, 7, (byte) 0, null, "Help",
                Point2.DEFAULT, "", false);
        // The same adapter is given to both the header and the footer, so both lists must show the
        // one item.
        SectionAdapter menu = new SectionAdapter(new ActionMenuItem[] {help}, (byte) 1, 0, (byte) 2, false, null);

        HeaderBar header = (HeaderBar) screen.header;
        header.setMenuData(menu, item.getValueProvider(), item.getMenuStyle(), item.getMenuOptions(), item.getMenuFlags());
        // The overflow button is the last child of the header's right button strip, and it is
        // wrapped in a ViewGroup whose first child is the IconButton.
        ViewGroup overflow = (ViewGroup) header.rightButtonStrip.getChildAt(header.rightButtonStrip.getChildCount() - 1);
        IconButton threeDots = (IconButton) overflow.getChildAt(0);
        assertEquals(IconButton.ButtonType.THREEDOT, threeDots.getType());
        threeDots.performClick();
        assertTrue(header.threeDotMenu.isShowing());
        // The list holds exactly one row, and that row's tag is the very ActionMenuItem that was
        // passed in, not a copy.
        assertEquals(1, header.threeDotMenu.content.getChildCount());
        assertSame(help, header.threeDotMenu.content.getChildAt(0).getTag());

        FooterBar footer = (FooterBar) screen.controller;
        footer.populateActionMenu(menu, item.getValueProvider(), item.getMenuStyle(), item.getMenuOptions(), item.getMenuFlags());
        ((ViewGroup) footer.actionMenuBar.getChildAt(0)).getChildAt(0).performClick();
        // The footer's overflow is the first child of the action menu bar's first child; clicking
        // it opens menuDialog with the same item as its first row's tag.
        assertTrue(footer.menuDialog.isShowing());
        assertSame(help, footer.menuDialog.content.getChildAt(0).getTag());
    }
}
