package app.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.questionstate.ScreenBase;
import app.survey.SurveyItemList;
import app.survey.SurveyItemListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Several questions shown as the cells of one screen. */
@RunWith(RobolectricTestRunner.class)
public class ComplexCompositeTest {

    static ScreenBase cell(ServiceManager services, int index, String title, boolean required) {
        Question question = new Question();
        question.title = title;
        question.rank = 0;
        ScreenBase cell = new SurveyItemList(index, false, services, null, null, question, null, null);
        Answer answer = SurveyItemListTest.answer(index + 1, 1, 1, -1, -1);
        answer.sortItemsByClientKey = required;
        cell.setAnswers(new Answer[] {answer});
        cell.rebuildIndexes(false);
        return cell;
    }

    @Test
    public void joinsTheTitlesAndTakesOkOnlyWhenEveryCellIsValid() throws Exception {
        ServiceManager services = SurveyItemListTest.services();
        services.syncHelper.titleUppercase = true;

        ComplexComposite open = new ComplexComposite(services,
                new ScreenBase[] {cell(services, 0, "First", false), cell(services, 1, "", false), cell(services, 2, "Second", true)},
                false, null, (byte) 2);
        assertEquals("FIRST, SECOND", open.getTitle());
        assertFalse("a required answer without a value", open.isOkButtonEnabled());
        assertTrue(open.cells[0].parentScreen == open);

        ComplexComposite done = new ComplexComposite(services,
                new ScreenBase[] {cell(services, 0, "First", false), cell(services, 1, "Second", false)}, true, null, (byte) 2);
        assertTrue(done.isOkButtonEnabled());
        assertTrue(done.horizontal);
    }
}
