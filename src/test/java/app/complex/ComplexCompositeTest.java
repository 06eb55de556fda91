/*
 * Opens synevel 127 from the main menu and checks the combined screen built from its two
 * questions. It checks the joined and uppercased title, that OK stays disabled while a required
 * answer is empty, each cell's parent link and the side-by-side layout. state.getHandler() is
 * called again after a title changes, to read a screen built from the changed question.
 */
package app.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.menu.SynevelQuestionState;
import app.survey.SurveyItemListTest;

import com.zenlaro.client.android.app.ClientStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Several questions shown as the cells of one screen: synevel 127 of the stand-in server, whose
 * two questions share their mode, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplexCompositeTest {

    private ClientStart start;

    @After
    public void stop() {
        // Stops the client that the test started; start is assigned inside the test itself.
        start.stop();
    }

    @Test
    public void joinsTheTitlesAndHoldsOkBackWhileACellIsInvalid() throws Exception {
        SynevelQuestionState state = SurveyItemListTest.open(start = ClientStart.toMainMenu(), 127);
        // Uppercasing is switched on after the menu is open, so it applies to the screen that
        // getHandler builds next.
        start.activity.startup.manager.syncHelper.titleUppercase = true;

        ComplexComposite screen = (ComplexComposite) state.getHandler();
        assertEquals("FIRST OF TWO, SECOND OF TWO", screen.getTitle());
        assertFalse("the second cell's required answer has no value", screen.isOkButtonEnabled());
        assertTrue(screen.cells[1].parentScreen == screen);
        assertTrue("mode 1 lays the cells side by side", screen.horizontal);

        // A cell without a title adds none.
        state.questions[0].title = "";
        screen = (ComplexComposite) state.getHandler();
        assertEquals("SECOND OF TWO", screen.getTitle());
    }
}
