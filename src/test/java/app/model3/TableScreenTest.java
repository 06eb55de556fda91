package app.model3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.menu.SynevelQuestionState;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.TableScreenView2;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import standin.StandInServer;

/**
 * The table screen of synevel 129 of the stand-in server (stubs/server/standin/screens.txt: rows
 * r1 Pears 3 and r2 Apples 5), opened from the main menu: its view sorts by a column, edits a cell
 * and selects rows through the question's TableScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {

    private interface Condition {
        boolean holds() throws Exception;
    }

    private StandInServer server;
    private ZenlaroClientMain43 activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20L);
        }
    }

    private TableScreen table() {
        return (TableScreen) ((SynevelQuestionState) activity.startup.runner.currentState).questions[0];
    }

    private TableScreenView2 open() throws Exception {
        server = new StandInServer(0, Paths.get("stubs/server/standin/screens.txt"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        Files.write(new File(dir, "properties.properties").toPath(),
                ("SyncURL=" + server.getSyncUrl() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        ((MainMenuCategoryScreen) activity.visibleScreen).onItemSelected(0, Integer.valueOf(129));
        await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) activity.screenManager.currentPage).view2 instanceof TableScreenView2);
        return (TableScreenView2) ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
    }

    /** The items of the rows in the order the table shows them. */
    private List<String> shownItems() throws Exception {
        TableScreen table = table();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < table.getItemIndex().sorter.filteredCount; i++) {
            items.add(table.getCellValue(table.getItemIndex().sorter.filteredOrder[i], 0));
        }
        return items;
    }

    @Test
    public void aHeaderTapSortsByItsColumnAndASecondTapTurnsTheOrder() throws Exception {
        TableScreenView2 view = open();
        view.tableView.onItemChecked(0, true);
        await(() -> table().getItemIndex().visited[0] && shownItems().get(0).equals("Apples"));
        assertEquals(Arrays.asList("Apples", "Pears"), shownItems());

        view.tableView.onItemChecked(0, true);
        await(() -> shownItems().get(0).equals("Pears"));
        assertEquals(Arrays.asList("Pears", "Apples"), shownItems());
    }

    @Test
    public void anEditedCellReachesTheTable() throws Exception {
        TableScreenView2 view = open();
        assertEquals("3", table().getCellValue(0, 1));

        view.onCellTextChanged(0, 1, "7");
        await(() -> "7".equals(table().getCellValue(0, 1)));
        // the other row keeps its value
        assertEquals("5", table().getCellValue(1, 1));
    }

    @Test
    public void aTappedRowBecomesTheSelectedOneAndTheNextReplacesIt() throws Exception {
        TableScreenView2 view = open();
        view.tableView.updateSelection(1, true);
        await(() -> table().getSelectedRow() == 1);

        view.tableView.updateSelection(0, true);
        await(() -> table().getSelectedRow() == 0);
    }
}
