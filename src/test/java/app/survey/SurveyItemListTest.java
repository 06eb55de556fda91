/*
 * Drives the running client into a synevel's question state and replaces its answers with a
 * horizontal group built by answer(). It then reads the state as an ItemListModel to check how it
 * orders, groups and lays out the cells in rows. The helpers open and answer are public and
 * static, so other test classes can call them. open needs a client already at the main menu, and
 * stop() ends that client after each test.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.layout.ItemSpec;
import app.masterdata.Answer;
import app.menu.SynevelQuestionState;
import app.questionstate.ScreenBase;
import app.resolver.Scorer;
import app.screen.MainMenuCategoryScreen;

import com.zenlaro.client.android.app.ClientStart;

import config.AnswerTypes;

import itemlist.ItemListModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An answer list question with a horizontal group, as its view reads it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyItemListTest {

    /**
     * Set by the test when it starts the client; stop() ends it afterwards.
     */
    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    /** Opens a synevel of the stand-in server (stubs/server/standin/screens.txt) from the main menu. */
    public static SynevelQuestionState open(ClientStart start, int synevel) throws Exception {
        // Returns only once the runner's current state is a SynevelQuestionState and the visible
        // screen is no longer the main menu.
        ClientStart.tapEntry(start.activity, synevel);
        ClientStart.await(() -> start.activity.startup.runner.currentState instanceof SynevelQuestionState
                && !(start.activity.visibleScreen instanceof MainMenuCategoryScreen));
        return (SynevelQuestionState) start.activity.startup.runner.currentState;
    }

    /** An answer of the given kind; group -1 is none, position orders the cells of a group. */
    public static Answer answer(int id, int kind, int order, int horizontalGroup, int position) {
        Answer answer = new Answer();
        answer.answerID = (short) id;
        answer.answerText = "answer " + id;
        answer.attributeType = (byte) kind;
        answer.position = (short) order;
        // The horizontal group is not held in groupId, which stays -1. It is held in extraType,
        // flagged by hasExtra, with the cell's position in extraValue. For example, answer(2, 1,
        // 2, 5, 2) gives hasExtra true, extraType 5 and extraValue 2.
        answer.groupId = -1;
        answer.hasExtra = horizontalGroup != -1;
        answer.extraType = (byte) horizontalGroup;
        answer.extraValue = (byte) position;
        answer.extraCount = 1;
        answer.margins = new Byte[4];
        answer.paddings = new Byte[4];
        return answer;
    }

    @Test
    public void groupsTheCellsOfAHorizontalGroupBehindItsHeader() throws Exception {
        // The basic question of synevel 100 lists its answers; it gets these instead.
        ScreenBase state = open(start = ClientStart.toMainMenu(), 100).questions[0];
        // The test keeps this order: onInit, then setAnswers, then rebuildIndexes. The list
        // queries below read what rebuildIndexes built from the new answers.
        state.onInit();
        state.setAnswers(new Answer[] {
                answer(1, 33, 1, 5, -1),   // the header of group 5
                answer(2, 1, 2, 5, 2),     // its second cell
                answer(3, 1, 3, 5, 1),     // its first cell
                answer(4, 1, 4, -1, -1)}); // an answer on its own
        state.rebuildIndexes(false);

        ItemListModel list = (ItemListModel) state;
        assertEquals(4, list.getItemCount());
        assertEquals(1, list.getItemKey(0));
        // Trace: header 1 comes first, then its cells by position, so answer 3 (position 1)
        // precedes answer 2 (position 2), and answer 4 follows on its own.
        assertEquals("the cells follow their header by position", 3, list.getItemKey(1));
        assertEquals(2, list.getItemKey(2));
        assertTrue(list.isGroupHeader(0));
        assertTrue(list.isGroupItem(1) && list.isGroupItem(2));
        assertFalse(list.isGroupItem(3));
        assertEquals(5, list.getGroupId(2));
        assertEquals(1, list.getGroupAlignment((byte) 5));

        // The scorer counts characters as the width, and a width of 10000 leaves room for both
        // cells in one row. The first cell of that row is list index 1, which is answer 3.
        Scorer scorer = (text, font) -> text.length();
        ItemSpec[][] rows = list.getGroupItems((byte) 5, (short) 10000, scorer, AnswerTypes.getDefault());
        assertEquals(1, rows.length);
        assertEquals(2, rows[0].length);
        assertEquals(1, rows[0][0].index);
    }
}
