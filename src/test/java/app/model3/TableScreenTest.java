package app.model3;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.masterdata.Answer;
import app.menu.SynevelQuestionState;
import app.screen.MainMenuCategoryScreen;
import com.zenlaro.client.android.app.ClientStart;
import navigation.PreparedAnswer;

@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    private static PreparedAnswer cell(int id, int type, String key, String value) {
        Answer answer = new Answer();
        answer.answerID = (short) id;
        answer.position = (short) id;
        answer.clientKey = key;
        answer.attributeType = (byte) type;
        answer.answerText = "";
        answer.margins = new Byte[4];
        answer.paddings = new Byte[4];
        answer.ignored = 0;
        answer.colIndex = (byte) id;
        PreparedAnswer cell = new PreparedAnswer((byte) 7, answer, false);
        cell.replyText = value;
        return cell;
    }

    private TableScreen table() throws Exception {
        start = ClientStart.toMainMenu();
        final com.zenlaro.client.android.app.ZenlaroClientMain43 activity = start.activity;
        ((MainMenuCategoryScreen) activity.visibleScreen).onItemSelected(0, Integer.valueOf(107));
        ClientStart.await(() -> activity.startup.runner.currentState instanceof SynevelQuestionState
                && ((SynevelQuestionState) activity.startup.runner.currentState).questions[0] instanceof TableScreen);
        TableScreen table = (TableScreen) ((SynevelQuestionState) activity.startup.runner.currentState).questions[0];
        table.addAnswers(new PreparedAnswer[] {cell(1, 8, "r1", "Pears"), cell(2, 2, "r1", "3"),
                cell(1, 8, "r2", "Apples"), cell(2, 2, "r2", "5")});
        table.rebuildIndexes(false);
        return table;
    }

    private static List<String> shownItems(TableScreen table) throws Exception {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < table.getItemIndex().sorter.filteredCount; i++) {
            items.add(table.getCellValue(table.getItemIndex().sorter.filteredOrder[i], 0));
        }
        return items;
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TableScreen table = table();
        System.out.println("ROWS " + table.getRowCount() + " cols=" + table.getColumnCount() + " mode=" + table.tableAnswerType + " items=" + shownItems(table));
        table.sortBy(0);
        System.out.println("SORT1 " + shownItems(table));
        table.sortBy(0);
        System.out.println("SORT2 " + shownItems(table));
        System.out.println("CELL " + table.getCellValue(0, 1));
        table.applyAnswer((byte) 0, new app.focus.events.ScreenValueChangeData(0, (byte) 0, new app.data.ChangeEvent((short) 2, "r1", "7")));
        System.out.println("CELL2 " + table.getCellValue(0, 1) + " " + table.getCellValue(1, 1));
        table.selectQuestion(1);
        System.out.println("SEL " + table.getSelectedRow());
        table.selectQuestion(0);
        System.out.println("SEL " + table.getSelectedRow());
    }
}
