package app.model3;

import static com.zenlaro.client.android.app.ClientStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.datepicker.DateConfigHolder;
import app.datetimepicker.DatePickerView;
import app.datetimepicker.WheelPickerController;
import app.focus.events.ScreenValueChangeData;
import app.focus.events.UpdateBatch;
import app.model.key.SelectionState;
import app.masterdata.Answer;
import app.menu.SynevelQuestionState;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.TableScreenView;
import app.screen2.TableScreenView2;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import navigation.PreparedAnswer;
import searchfield.DateEditText;
import searchfield.DropdownEditText;
import searchfield.SearchField;
import ui.tablefield.CheckableField;
import ui.tablefield.DateField;

/**
 * The table screen of synevel 107 of the stand-in server (stubs/server/standin/screens.txt: columns
 * Item and Count), opened from the main menu, with the rows r1 Apples 3 and r2 Pears 5 added as a
 * script adds them (SynevelMelRunner: TableScreen.addAnswers); its view sorts by a column, edits
 * a cell and selects rows through the question's TableScreen.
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

    /**
     * A cell of a row, as the script makes it: the answer of its column (colIndex) and row (client
     * key), holding its value as its reply and showing it as segment 3 of its text.
     */
    private static PreparedAnswer cell(int column, int type, String row, String text) {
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

    private TableScreenView2 open() throws Exception {
        return open(107, cell(1, 8, "r1", "Apples"), cell(2, 2, "r1", "3"),
                cell(1, 8, "r2", "Pears"), cell(2, 2, "r2", "5"));
    }

    private TableScreenView2 open(int synevel, PreparedAnswer... cells) throws Exception {
        return open(TableScreenView2.class, synevel, cells);
    }

    /** The table screen of a synevel, shown by a view of the kind given, with the cells added as a script adds them. */
    private <T> T open(Class<T> kind, int synevel, PreparedAnswer... cells) throws Exception {
        start = ClientStart.toMainMenu();
        activity = start.activity;
        ((MainMenuCategoryScreen) activity.visibleScreen).onItemSelected(0, Integer.valueOf(synevel));
        await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && kind.isInstance(((SynevelLinearScreen) activity.screenManager.currentPage).view2));
        table().addAnswers(cells);
        table().rebuildIndexes(false);
        return kind.cast(((SynevelLinearScreen) activity.screenManager.currentPage).view2);
    }

    /** The first date field below the view, or null. */
    private static DateField dateField(View view) {
        if (view instanceof DateField) {
            return (DateField) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DateField field = dateField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /** The items of the rows in the order the table shows them. */
    private List<String> shownItems() throws Exception {
        TableScreen table = table();
        List<String> items = new ArrayList<>();
        for (int row : table.getItemIndex().order) {
            items.add(table.getCellValue(row, 0));
        }
        return items;
    }

    /** The reply of a cell, as the table hands it on. */
    private String reply(int row, int column) throws Exception {
        return table().answerAt(table().getRowIndex(row, column)).getReplyText();
    }

    /**
     * The plain table of synevel 108 (the older TableScreenView builds its rows as it is made):
     * the rows a script adds reach it through the screen's update batch (SynevelQuestionState:
     * getNestedState, one question), each cell with its value view.
     */
    @Test
    public void rowsAScriptAddsReachThePlainTableView() throws Exception {
        TableScreenView view = open(TableScreenView.class, 108, cell(1, 8, "r1", "Apples"), cell(2, 2, "r1", "3"),
                cell(1, 8, "r2", "Pears"), cell(2, 2, "r2", "5"));
        ((SynevelLinearScreen) activity.screenManager.currentPage).showItem(
                new UpdateBatch(new SelectionState[] { table().buildPlan() }), activity.startup.runner);

        assertEquals(2, view.rowGroups.size());
        assertEquals("5", ((TextView) view.rowGroups.get(1).get(1).getChildAt(0)).getText().toString());
    }

    /**
     * A check-box cell of a plain table (synevel 134: column Done, type 11, edited in place) ticked
     * by a tap on its box: its "X" reaches the table as the cell's reply.
     */
    @Test
    public void aTickedCheckBoxCellReachesTheTableAsX() throws Exception {
        TableScreenView view = open(TableScreenView.class, 134, cell(1, 8, "r1", "Apples"), cell(2, 11, "r1", ""));
        ((SynevelLinearScreen) activity.screenManager.currentPage).showItem(
                new UpdateBatch(new SelectionState[] { table().buildPlan() }), activity.startup.runner);
        CheckableField box = (CheckableField) view.rowGroups.get(0).get(1).getChildAt(0);
        box.checkBox.performClick();

        await(() -> "X".equals(reply(0, 1)));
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
        assertEquals("3", reply(0, 1));
        view.onCellTextChanged(0, 1, "7");
        await(() -> "7".equals(reply(0, 1)));
        // the other row keeps its value
        assertEquals("5", reply(1, 1));
    }

    /**
     * A time cell of a list table (synevel 132: column Start, type 66; list tables edit their
     * cells) opens the picker in time mode; the time picked on its wheels is sent on as the cell's
     * value.
     */
    @Test
    public void aTimePickedInACellGoesOnAsItsValue() throws Exception {
        TableScreenView2 view = open(132, cell(1, 66, "r1", "09:30:00"));
        DateField[] field = new DateField[1];
        // the script's update batch reloads the table (UpdateBatch: onRefresh)
        view.onRefresh();
        await(() -> (field[0] = dateField(view.tableView)) != null);
        field[0].performClick();
        await(() -> field[0].dialogController != null
                && ((DateConfigHolder) field[0].dialogController).dateDialog.wheelController != null);

        DatePickerView picker = ((DateConfigHolder) field[0].dialogController).dateDialog;
        WheelPickerController wheels = picker.wheelController;
        assertEquals(View.GONE, wheels.dayWheel.getVisibility());
        // two hours and a quarter on: 11:45
        wheels.hourWheel.setCurrentItem(wheels.hourWheel.getCurrentItem() + 2);
        wheels.minuteWheel.setCurrentItem(wheels.minuteWheel.getCurrentItem() + 15);
        picker.okButton.performClick();

        // a list table keeps no cell replies (only its selected row): the picked time goes on as
        // the cell's value change event
        ScreenValueChangeData sent = (ScreenValueChangeData) view.listener.queue.stream()
                .filter(event -> event instanceof ScreenValueChangeData).findFirst().get();
        assertEquals("11:45:00", sent.getValue());
        assertEquals(table().getAnswerId(0, 0), sent.answerId);
    }

    /**
     * The filter row of a table (synevel 133: Kind, a choice list, and Day, a date, have filters)
     * holds a drop-down of Kind's options; the option picked there becomes the table's filter of
     * that column.
     */
    @Test
    public void anOptionPickedInAFilterDropDownBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133, cell(1, 8, "r1", "Apples"), cell(2, 6, "r1", "fruit"),
                cell(1, 8, "r2", "Walnuts"), cell(2, 6, "r2", "nut"));
        DropdownEditText kind = (DropdownEditText) view.tableView.cellViews[1];
        // the blank entry (no filter) first, then the options by their text: Fruit, Nut
        assertEquals("Nut", kind.items.get(2).answer.label);
        kind.onItemSelected(2, null);

        await(() -> table().filterValues != null && "nut".equals(table().filterValues[1]));
    }

    @Test
    public void textTypedInAFilterSearchFieldBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133, cell(1, 8, "r1", "Apples"), cell(1, 8, "r2", "Walnuts"));
        ((SearchField) view.tableView.cellViews[0]).setText("Wal");

        await(() -> table().filterValues != null && "Wal".equals(table().filterValues[0]));
    }

    /** The date filter of a table opens the date picker as it takes the focus; the picked day filters its column. */
    @Test
    public void aDayPickedInAFilterDateFieldBecomesTheColumnsFilter() throws Exception {
        TableScreenView2 view = open(133, cell(1, 8, "r1", "Apples"), cell(3, 65, "r1", "2026-12-14"));
        DateEditText day = (DateEditText) view.tableView.cellViews[2];
        // the filter row's focus listener hands the focus on to the field, which opens its picker
        day.getOnFocusChangeListener().onFocusChange(day, true);
        await(() -> day.dialogController != null
                && ((DateConfigHolder) day.dialogController).dateDialog.wheelController != null);
        DatePickerView picker = ((DateConfigHolder) day.dialogController).dateDialog;
        assertEquals(View.VISIBLE, picker.wheelController.dayWheel.getVisibility());
        picker.okButton.performClick();

        await(() -> table().filterValues != null && table().filterValues[2] != null);
        assertTrue(table().filterValues[2].matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(day.getDateAsString(), table().filterValues[2]);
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
