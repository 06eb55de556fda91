package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.layout.ItemSpec;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.questionstate.ScreenBase;
import app.resolver.Scorer;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import config.AnswerTypes;

import itemlist.ItemListModel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An answer list question with a horizontal group, as its view reads it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyItemListTest {

    public static ServiceManager services() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while ((activity.startup == null || activity.startup.manager == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return activity.startup.manager;
    }

    /** An answer of the given kind; group -1 is none, position orders the cells of a group. */
    public static Answer answer(int id, int kind, int order, int horizontalGroup, int position) {
        Answer answer = new Answer();
        answer.answerID = (short) id;
        answer.answerText = "answer " + id;
        answer.attributeType = (byte) kind;
        answer.position = (short) order;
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
        Question question = new Question();
        question.type = 0;
        question.title = "Groups";
        ScreenBase state = new SurveyItemList(0, false, services(), null, null, question, null, null);
        state.setAnswers(new Answer[] {
                answer(1, 33, 1, 5, -1),   // the header of group 5
                answer(2, 1, 2, 5, 2),     // its second cell
                answer(3, 1, 3, 5, 1),     // its first cell
                answer(4, 1, 4, -1, -1)}); // an answer on its own
        state.rebuildIndexes(false);

        ItemListModel list = (ItemListModel) state;
        assertEquals(4, list.getItemCount());
        assertEquals(1, list.getItemKey(0));
        assertEquals("the cells follow their header by position", 3, list.getItemKey(1));
        assertEquals(2, list.getItemKey(2));
        assertTrue(list.isGroupHeader(0));
        assertTrue(list.isGroupItem(1) && list.isGroupItem(2));
        assertFalse(list.isGroupItem(3));
        assertEquals(5, list.getGroupId(2));
        assertEquals(1, list.getGroupAlignment((byte) 5));

        Scorer scorer = (text, font) -> text.length();
        ItemSpec[][] rows = list.getGroupItems((byte) 5, (short) 10000, scorer, AnswerTypes.getDefault());
        assertEquals(1, rows.length);
        assertEquals(2, rows[0].length);
        assertEquals(1, rows[0][0].index);
    }
}
