/*
 * Tests the side navigation list that a landscape xlarge screen shows beside the main menu. The
 * test brings a client to the main menu and finds the side bar visible. It checks the text of the
 * top row and of the "Category" row, and uses the rows' background fill to tell which rows the
 * main menu currently shows. Clicking the category row must open a MainMenuCategory whose path is
 * just that category.
 */
package sidebar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlaro.client.android.app.ClientStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.menu.MainMenuCategory;
import app.screen.ScreenManager;

/** The side navigation of a landscape tablet, as ScreenManager.refreshSideNav shows it beside the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SideBarListViewTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void theSideBarShowsBesideTheMainMenuAndOpensACategory() throws Exception {
        start = ClientStart.toMainMenu();
        final ScreenManager manager = start.activity.screenManager;
        assertEquals(View.VISIBLE, manager.sideNavView.getVisibility());

        SideBarListView list = manager.sideNavView.listView;
        // The top row is the main menu itself, under the main menu's title.
        String top = ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString();
        // The top row's text begins with "Main menu (", and the count that follows is not checked.
        assertTrue(top, top.startsWith("Main menu ("));
        // The row stays at -1 when no row is named "Category"; if several were, the last one would
        // be kept.
        int row = -1;
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if ("Category".equals(list.adapter.getItem(i).name)) {
                row = i;
            }
        }
        assertTrue("no row for the category", row >= 0);
        // The rows that the main menu shows are marked open (filled); the main menu's own row is not.
        assertEquals("Category (1)", ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getText().toString());
        // The category row is filled and the main menu's own row is not.
        assertTrue(filled(list.getChildAt(row)));
        assertFalse(filled(list.getChildAt(0)));
        // The click is made with a null view, using the row's position and the adapter's id for
        // that row.
        list.performItemClick(null, row, list.adapter.getItemId(row));
        // The wait also requires a path of length 1, so the test goes on only once the category
        // itself is open.
        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory
                && ((MainMenuCategory) manager.currentScreen).path.length == 1);
        assertArrayEquals(new String[] {"Category"}, ((MainMenuCategory) manager.currentScreen).path);
    }

    /** A row is filled unless its background is left transparent. */
    private static boolean filled(View row) {
        // Null and any drawable that is not a ColorDrawable count as filled, and a ColorDrawable
        // counts as filled only when its color is not 0.
        return !(row.getBackground() instanceof ColorDrawable) || ((ColorDrawable) row.getBackground()).getColor() != 0;
    }
}
