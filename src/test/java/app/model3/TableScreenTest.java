package app.model3;

import static com.zenlaro.client.android.app.ClientStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.datepicker.DateConfigHolder;
import app.datetimepicker.DatePickerView;
import app.datetimepicker.WheelPickerController;
import app.focus.events.UpdateBatch;
import app.model.key.SelectionState;
import app.model4.ItemIndex;
import app.masterdata.Answer;
import app.menu.SynevelQuestionState;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.TableScreenView;
import app.screen2.TableScreenView2;
import app.table3.Coordinate;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.header.HeaderBar;
import navigation.PreparedAnswer;
import searchfield.DateEditText;
import searchfield.DropdownEditText;
import searchfield.SearchField;
import ui.tablefield.CheckableField;
import ui.tablefield.DateField;
import ui.tablefield.PickerButton;
import ui.valueview.ValueTextView;

/**
 * The table screens of the stand-in server (stubs/server/standin/screens.txt), each opened from
 * the main menu with the rows that the server sends (the question's on-enter script), its cells
 * used through their own views, then OK, a sync and what the stand-in kept of each row
 * ("question/answer/row").
 */
@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {

    private ClientStart start;
    private ZenlaroClientMain43 activity;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    private TableScreen table() {
        return (TableScreen) ((SynevelQuestionState) activity.startup.runner.currentState).questions[0];
    }

    private TableScreenView2 open(int synevel) throws Exception {
        return open(TableScreenView2.class, synevel);
    }

    /** The table screen of a synevel, opened from the main menu, shown by a view of the kind given. */
    private <T> T open(Class<T> kind, int synevel) throws Exception {
        start = ClientStart.toMainMenu();
        activity = start.activity;
        ClientStart.tapEntry(activity, synevel);
        await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && kind.isInstance(((SynevelLinearScreen) activity.screenManager.currentPage).view2));
        return kind.cast(((SynevelLinearScreen) activity.screenManager.currentPage).view2);
    }

    /** The value view of a cell as the screen shows it now (the view of its row and column). */
    private <T extends View> T cell(Class<T> kind, int row, int column) throws Exception {
        return cell(((SynevelLinearScreen) activity.screenManager.currentPage).view2, kind, row, column);
    }

    /** The value view of a cell below a view (the table's rows, or a row's form). */
    private static <T extends View> T cell(View root, Class<T> kind, int row, int column) throws Exception {
        View[] found = new View[1];
        await(() -> (found[0] = find(root, kind, row, column)) != null);
        return kind.cast(found[0]);
    }

    private static View find(View view, Class<?> kind, int row, int column) {
        if (kind.isInstance(view) && view.getTag() instanceof Coordinate && ((Coordinate) view.getTag()).row == row
                && ((Coordinate) view.getTag()).column == column) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), kind, row, column);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks the check box of a cell, and waits until the table holds its "X". */
    private void tick(int row, int column) throws Exception {
        cell(CheckableField.class, row, column).checkBox.performClick();
        await(() -> "X".equals(reply(row, column)));
    }

    /** The footer's OK, then the main menu, a sync from there, and what the stand-in kept of the synevel. */
    private Map<String, String> okAndSync(int synevel) throws Exception {
        ((SynevelLinearScreen) activity.screenManager.currentPage).view2.getFooterBar().okButton.performClick();
        await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        start.syncFromMainMenu();
        return start.server.keptReplies(synevel);
    }

    /** The items of the rows in the order the table shows them (the rows that its filters leave). */
    private List<String> shownItems() throws Exception {
        TableScreen table = table();
        ItemIndex index = table.getItemIndex();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < index.size(); i++) {
            items.add(table.getCellValue(index.ids[i], 0));
        }
        return items;
    }

    /** The items of the rows that the table's list shows, top down. */
    private static List<String> shownInView(TableScreenView2 view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.tableView.getChildCount(); i++) {
            for (int row = 0; row < 2; row++) {
                View item = find(view.tableView.getChildAt(i), ValueTextView.class, row, 0);
                if (item != null) {
                    items.add(((TextView) item).getText().toString());
                }
            }
        }
        return items;
    }

    /**
     * Waits until the table is drawn again after a change, as a user sees it: the screen took the
     * question's update (the runner is no longer busy) and the list laid out its rows anew.
     */
    private void awaitRedraw(TableScreenView2 view) throws Exception {
        await(() -> !activity.startup.runner.busy && !view.tableView.isLayoutRequested()
                && !view.tableView.hasPendingAdapterUpdates() && shownInView(view).equals(shownItems()));
    }

    /** No label shows under a cell of the table (its label cell is left out or hidden). */
    private static boolean noLabelShown(TableScreenView2 view, int row, int column) {
        View label = find(view.tableView, PickerButton.class, row, column);
        return label == null || !label.isShown();
    }

    /** The reply of a cell, as the table hands it on. */
    private String reply(int row, int column) throws Exception {
        return table().answerAt(table().getRowIndex(row, column)).getReplyText();
    }

    /**
     * A cell of a row as a script makes it: the answer of its column (colIndex) and row (client
     * key), holding its value as its reply and showing it as segment 3 of its text.
     */
    private static PreparedAnswer scriptCell(int column, int type, String row, String text) {
        Answer answer = new Answer();
        answer.answerID = (short) column;
        answer.colIndex = (byte) column;
        answer.clientKey = row;
        answer.attributeType = (byte) type;
        answer.answerText = "\u00a4\u00a4\u00a4" + text;
        answer.ignored = 0;
        answer.margins = new Byte[4];
        answer.paddings = new Byte[4];
        PreparedAnswer cell = new PreparedAnswer((byte) 7, answer, false);
        cell.replyText = text;
        return cell;
    }

    /**
     * The table of synevel 107 (Item, Count and a check-box column Done) shows the server's rows;
     * a box ticked on each row, OK and a sync: the stand-in keeps each row's values.
     */
    @Test
    public void theTablesTickedRowsAreKeptAfterOkAndASync() throws Exception {
        open(107);
        assertEquals("Pears", cell(ValueTextView.class, 1, 0).getText().toString());
        tick(0, 2);
        tick(1, 2);

        Map<String, String> kept = okAndSync(107);
        assertEquals("X", kept.get("1/3/r1"));
        assertEquals("X", kept.get("1/3/r2"));
        assertEquals("Apples", kept.get("1/1/r1"));
        assertEquals("5", kept.get("1/2/r2"));
    }

    /** The texts that the views below a view show. */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /**
     * The stock table of synevel 129 shows the rows that the server sends, not only its header;
     * its cells show the row's texts as a table shows them (segment 3 of a cell's text), no ¤.
     * Each row's Counted box ticked, OK and a sync: the stand-in keeps each row's values.
     */
    @Test
    public void theStockTableShowsTheServersRows() throws Exception {
        TableScreenView2 view = open(129);
        assertEquals("Pears", cell(ValueTextView.class, 0, 0).getText().toString());
        assertEquals("5", cell(ValueTextView.class, 1, 1).getText().toString());
        List<String> shown = texts(view.tableView, new ArrayList<>());
        assertTrue(shown.contains("Apples"));
        assertTrue(shown.toString(), shown.stream().noneMatch(text -> text.contains("\u00a4")));
        tick(0, 2);
        tick(1, 2);

        Map<String, String> kept = okAndSync(129);
        assertEquals("X", kept.get("1/3/r1"));
        assertEquals("X", kept.get("1/3/r2"));
        assertEquals("Pears", kept.get("1/1/r1"));
        assertEquals("5", kept.get("1/2/r2"));
    }

    /**
     * The plain table of synevel 108 (the older TableScreenView) takes a time picked in the time
     * cell (column Start, 19) of each row and leaves on OK; each row's values are kept.
     */
    @Test
    public void thePlainTableLeavesOnOkAndItsRowsAreKept() throws Exception {
        TableScreenView view = open(TableScreenView.class, 108);
        assertEquals(2, view.rowGroups.size());
        pickTime(0, 2, 1, 0);
        pickTime(1, 2, 1, 0);
        await(() -> "15:00:00".equals(reply(0, 2)) && "10:30:00".equals(reply(1, 2)));

        Map<String, String> kept = okAndSync(108);
        assertEquals("Apples", kept.get("1/1/r1"));
        assertEquals("5", kept.get("1/2/r2"));
        assertEquals("15:00:00", kept.get("1/3/r1"));
        assertEquals("10:30:00", kept.get("1/3/r2"));
    }

    /**
     * The header's switch-view button of the plain table (108), shown as its question asks for it:
     * with a row tapped, it shows that row's fields (the table goes into edit mode,
     * TableScreen.setToggled); a time picked there is drawn in the table as a second press goes
     * back to the rows, once, and OK and a sync keep it.
     */
    @Test
    public void switchViewShowsTheTappedRowsFieldsAndGoesBack() throws Exception {
        TableScreenView view = open(TableScreenView.class, 108);
        SynevelLinearScreen page = (SynevelLinearScreen) activity.screenManager.currentPage;
        for (int i = 0; i < view.rowsLayout.getChildCount(); i++) {
            if (Integer.valueOf(1).equals(view.rowsLayout.getChildAt(i).getTag(R.id.tag_table_row_idx))) {
                view.rowsLayout.getChildAt(i).performClick();
            }
        }
        await(() -> table().getSelectedRow() == 1);
        HeaderBar header = (HeaderBar) view.headerBar;
        await(() -> header.switchViewButton.isShown());
        header.switchViewButton.performClick();
        await(() -> view.editMode && table().editMode);
        assertEquals(View.VISIBLE, view.detailLayout.getVisibility());
        assertTrue(texts(view.detailLayout, new ArrayList<>()).contains("Pears"));
        pickTime(view.detailLayout, 1, 2, 2, 20);
        await(() -> "11:50:00".equals(reply(1, 2)));

        header.switchViewButton.performClick();
        await(() -> !view.editMode && !table().editMode);
        assertEquals(View.VISIBLE, view.rowsLayout.getVisibility());
        assertEquals(page, activity.visibleScreen);
        DateField start = cell(DateField.class, 1, 2);
        assertEquals("11:50:00", start.getDateAsString());
        List<String> shown = texts(view.rowsLayout, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Pears") && shown.indexOf("Pears") == shown.lastIndexOf("Pears"));
        assertTrue(shown.toString(), shown.contains(start.getText().toString()) && !shown.contains("09:30:00"));

        Map<String, String> kept = okAndSync(108);
        assertEquals("11:50:00", kept.get("1/3/r2"));
        assertEquals("14:00:00", kept.get("1/3/r1"));
    }

    /**
     * The same on a table of type 7 (107, TableScreenView2): the row's form, whose Done box ticked
     * there is drawn ticked in the table again, and kept after OK and a sync.
     */
    @Test
    public void switchViewOfATableShowsTheTappedRowsFieldsAndGoesBack() throws Exception {
        TableScreenView2 view = open(107);
        SynevelLinearScreen page = (SynevelLinearScreen) activity.screenManager.currentPage;
        cell(ValueTextView.class, 1, 0); // the rows are drawn
        for (int i = 0; i < view.tableView.getChildCount(); i++) {
            View row = view.tableView.getChildRowAt(i);
            if (Integer.valueOf(1).equals(row.getTag(R.id.tag_table_row_idx))) {
                row.performClick();
            }
        }
        await(() -> table().getSelectedRow() == 1);
        HeaderBar header = (HeaderBar) view.headerBar;
        await(() -> header.switchViewButton.isShown());
        header.switchViewButton.performClick();
        await(() -> view.editMode && table().editMode);
        List<String> form = texts(view.scrollView, new ArrayList<>());
        assertTrue(form.contains("Pears"));
        // each column's title once, and no separator of a cell's text
        assertEquals(form.toString(), form.indexOf("Item"), form.lastIndexOf("Item"));
        assertTrue(form.toString(), form.stream().noneMatch(text -> text.contains("\u00a4")));
        cell(view.scrollView, CheckableField.class, 1, 2).checkBox.performClick();
        await(() -> "X".equals(reply(1, 2)));

        header.switchViewButton.performClick();
        await(() -> !view.editMode && !table().editMode && view.tableView != null);
        assertTrue(view.tableView.isShown());
        assertTrue(shownInView(view).containsAll(Arrays.asList("Apples", "Pears")));
        assertEquals(page, activity.visibleScreen);
        assertTrue(cell(CheckableField.class, 1, 2).isSelected());

        Map<String, String> kept = okAndSync(107);
        assertEquals("X", kept.get("1/3/r2"));
        assertEquals("", kept.getOrDefault("1/3/r1", ""));
    }

    /**
     * The check boxes of a plain table (synevel 134: column Done, type 11, edited in place),
     * both ticked by a tap: each row's "X" is kept after OK and a sync.
     */
    @Test
    public void bothTickedCheckBoxesOfAPlainTableAreKeptAsX() throws Exception {
        open(TableScreenView.class, 134);
        tick(0, 1);
        tick(1, 1);

        Map<String, String> kept = okAndSync(134);
        assertEquals("X", kept.get("1/2/r1"));
        assertEquals("X", kept.get("1/2/r2"));
    }

    /**
     * The plain table of synevel 108 (the older TableScreenView builds its rows as it is made):
     * the rows a script adds reach it through the screen's update batch (SynevelQuestionState:
     * getNestedState, one question), each cell with its value view.
     */
    @Test
    public void rowsAScriptAddsReachThePlainTableView() throws Exception {
        TableScreenView view = open(TableScreenView.class, 108);
        SynevelLinearScreen page = (SynevelLinearScreen) activity.screenManager.currentPage;
        table().addAnswers(new PreparedAnswer[] { scriptCell(1, 8, "r3", "Plums"), scriptCell(2, 2, "r3", "7") });
        table().rebuildIndexes(false);
        page.showItem(new UpdateBatch(new SelectionState[] { table().buildPlan() }), activity.startup.runner);

        assertEquals(3, view.rowGroups.size());
        assertEquals("7", ((TextView) view.rowGroups.get(2).get(1).getChildAt(0)).getText().toString());
        // the screen settles (what the update posted has run), and it is still the table
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50L);
        }
        assertEquals(page, activity.visibleScreen);
        assertTrue(!activity.startup.runner.busy && page.view2 == view);
    }

    /**
     * A row of two cells that a script adds and removes again in the same update is neither
     * inserted nor deleted: the plain table of synevel 108 keeps its two rows.
     */
    @Test
    public void aRowAScriptAddsAndRemovesInOneUpdateLeavesThePlainTableAsItWas() throws Exception {
        TableScreenView view = open(TableScreenView.class, 108);
        SynevelLinearScreen page = (SynevelLinearScreen) activity.screenManager.currentPage;
        table().addAnswers(new PreparedAnswer[] { scriptCell(1, 8, "r3", "Plums"), scriptCell(2, 2, "r3", "7") });
        table().rebuildIndexes(false);
        table().removeRow("r3");
        table().rebuildIndexes(false);
        page.showItem(new UpdateBatch(new SelectionState[] { table().buildPlan() }), activity.startup.runner);

        assertEquals(2, view.rowGroups.size());
        assertEquals(2, table().getRowCount());
    }

    /**
     * A tap on a column head sorts only where the client's settings allow sorting
     * (TableScreen.isPaged: AppSettings.allowSorting, which nothing sets): the table keeps its order.
     */
    @Test
    public void aHeaderTapLeavesTheOrderWhereSortingIsNotAllowed() throws Exception {
        TableScreenView2 view = open(107);
        awaitRedraw(view);
        List<String> order = shownInView(view);
        await(() -> view.tableView.columnHeaders[0].isShown());
        view.tableView.columnHeaders[0].label.performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50L);
        }
        awaitRedraw(view);
        assertTrue(!table().getItemIndex().visited[0]);
        assertEquals(order, shownInView(view));
    }

    /** Picks a time on the wheels of a cell's picker: the hours and minutes given on from the cell's time. */
    private void pickTime(int row, int column, int hours, int minutes) throws Exception {
        pickTime(((SynevelLinearScreen) activity.screenManager.currentPage).view2, row, column, hours, minutes);
    }

    private static void pickTime(View root, int row, int column, int hours, int minutes) throws Exception {
        DateField field = cell(root, DateField.class, row, column);
        field.performClick();
        await(() -> field.dialogController != null
                && ((DateConfigHolder) field.dialogController).dateDialog.wheelController != null);
        DatePickerView picker = ((DateConfigHolder) field.dialogController).dateDialog;
        WheelPickerController wheels = picker.wheelController;
        assertEquals(View.GONE, wheels.dayWheel.getVisibility());
        wheels.hourWheel.setCurrentItem(wheels.hourWheel.getCurrentItem() + hours);
        wheels.minuteWheel.setCurrentItem(wheels.minuteWheel.getCurrentItem() + minutes);
        picker.okButton.performClick();
    }

    /**
     * The time cells of a table (synevel 132: column Start, value code 19, a table's time cell)
     * open the picker in time mode; the times picked on the wheels (16:15 on the 14:00 row, 10:45
     * on the 09:30 row) show in their cells, and after OK and a sync the stand-in keeps them.
     */
    @Test
    public void timesPickedInTheCellsAreKeptAfterOkAndASync() throws Exception {
        open(132);
        assertEquals("14:00:00", reply(0, 0));
        pickTime(0, 0, 2, 15);
        pickTime(1, 0, 1, 15);
        await(() -> "16:15:00".equals(reply(0, 0)) && "10:45:00".equals(reply(1, 0)));
        assertEquals("16:15:00", cell(DateField.class, 0, 0).getDateAsString());

        Map<String, String> kept = okAndSync(132);
        assertEquals("16:15:00", kept.get("1/1/r1"));
        assertEquals("10:45:00", kept.get("1/1/r2"));
    }

    /**
     * The filter row of a table (synevel 133: Kind, a choice list, and Day, a date, have filters)
     * holds a drop-down of Kind's options; the option picked there becomes the table's filter of
     * that column. Boxes ticked before on both rows are kept after OK and a sync. Kind's cells show
     * their items' labels before and after, and the stand-in keeps the items' keys.
     */
    @Test
    public void anOptionPickedInAFilterDropDownBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133);
        DropdownEditText kind = (DropdownEditText) view.tableView.cellViews[1];
        assertTrue(kind.isShown());
        // the blank entry (no filter) first, then the options by their text: Fruit, Nut
        assertEquals("Nut", kind.items.get(2).answer.label);
        // a Kind cell shows its item's label, as the drop-down lists it, with no empty label under it
        assertEquals("Fruit", cell(ValueTextView.class, 0, 1).getText().toString());
        assertEquals("Nut", cell(ValueTextView.class, 1, 1).getText().toString());
        assertTrue(noLabelShown(view, 0, 1) && noLabelShown(view, 1, 1));
        tick(0, 3);
        tick(1, 3);
        String day = cell(DateField.class, 1, 2).getText().toString();
        assertTrue(day, !day.isEmpty() && !day.equals("2026-12-15"));
        kind.performClick(); // its list of options, where the user taps Nut
        await(() -> kind.popup != null && kind.popup.isShowing());
        kind.popup.selectionList.container.getChildAt(2).performClick();

        await(() -> table().filterValues != null && "nut".equals(table().filterValues[1]));
        // the table is drawn again with the rows that the filter leaves, each row with its cells
        // as the user left them: its ticked box, its day in the cell's format, each value once
        awaitRedraw(view);
        assertEquals(Arrays.asList("Walnuts"), shownInView(view));
        assertTrue(cell(CheckableField.class, 1, 3).isSelected());
        assertEquals(day, cell(DateField.class, 1, 2).getText().toString());
        List<String> shown = texts(view.tableView, new ArrayList<>());
        assertEquals(shown.toString(), shown.indexOf("Walnuts"), shown.lastIndexOf("Walnuts"));
        assertEquals("Nut", cell(ValueTextView.class, 1, 1).getText().toString());
        assertTrue(shown.toString(), shown.indexOf("Nut") == shown.lastIndexOf("Nut") && noLabelShown(view, 1, 1));
        Map<String, String> kept = okAndSync(133);
        assertEquals("Walnuts", kept.get("1/1/r2"));
        // the items' keys are kept
        assertEquals("fruit", kept.get("1/2/r1"));
        assertEquals("nut", kept.get("1/2/r2"));
        // a row that the filter hides keeps its ticked box too
        assertEquals("X", kept.get("1/4/r1"));
        assertEquals("X", kept.get("1/4/r2"));
    }

    @Test
    public void textTypedInAFilterSearchFieldBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133);
        ((SearchField) view.tableView.cellViews[0]).setText("Wal");

        await(() -> table().filterValues != null && "Wal".equals(table().filterValues[0]));
        awaitRedraw(view);
        assertEquals(Arrays.asList("Walnuts"), shownInView(view));
    }

    /** The date filter of a table opens the date picker as it takes the focus; the picked day filters its column. */
    @Test
    public void aDayPickedInAFilterDateFieldBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133);
        DateEditText day = (DateEditText) view.tableView.cellViews[2];
        // the filter row's focus listener hands the focus on to the field, which opens its picker
        day.getOnFocusChangeListener().onFocusChange(day, true);
        await(() -> day.dialogController != null
                && ((DateConfigHolder) day.dialogController).dateDialog.wheelController != null);
        DatePickerView picker = ((DateConfigHolder) day.dialogController).dateDialog;
        WheelPickerController wheels = picker.wheelController;
        assertEquals(View.VISIBLE, wheels.dayWheel.getVisibility());
        // the day of the first row, 2026-12-14, on the wheels
        wheels.yearWheel.setCurrentItem(wheels.yearWheel.getCurrentItem() + 2026 - wheels.getYear());
        wheels.monthWheel.setCurrentItem(wheels.monthWheel.getCurrentItem() + 12 - wheels.getMonth());
        wheels.dayWheel.setCurrentItem(wheels.dayWheel.getCurrentItem() + 14 - wheels.getDayOfMonth());
        picker.okButton.performClick();

        await(() -> table().filterValues != null && table().filterValues[2] != null);
        assertEquals("2026-12-14", table().filterValues[2]);
        assertEquals(day.getDateAsString(), table().filterValues[2]);
        // the table is drawn again with the rows that the filter leaves, each row with its cells
        awaitRedraw(view);
        assertEquals(Arrays.asList("Apples"), shownInView(view));
    }

    @Test
    public void aTappedRowBecomesTheSelectedOneAndTheNextReplacesIt() throws Exception {
        TableScreenView2 view = open(107);
        view.tableView.updateSelection(1, true);
        await(() -> table().getSelectedRow() == 1);

        view.tableView.updateSelection(0, true);
        await(() -> table().getSelectedRow() == 0);
    }
}
