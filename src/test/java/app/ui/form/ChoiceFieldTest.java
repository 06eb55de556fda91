/*
 * One test builds a choice entry with two answer items and a predefined value, and shows it in a
 * QuestionDialog through QuestionDialogTest's helpers. It then checks the ChoiceField that is the
 * dialog's first input view. The adapter holds both items, the shown text is the label of the item
 * whose key equals the value, and the selected key is that value.
 */
package app.ui.form;

import static org.junit.Assert.assertEquals;

import com.zenlaro.client.android.app.ClientStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.masterdata.Answer;
import app.masterdata.AnswerItem;
import dialog.QuestionDialog;
import dialog.QuestionDialogTest;

/**
 * The drop-down of a choice entry of the question dialog: it lists the entry's items, shows the one
 * that the entry's value names and gives its key, which the script receives when the dialog closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFieldTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void showsTheEntrysChoiceAndGivesItsKey() throws Exception {
        start = ClientStart.toMainMenu();
        Answer when = QuestionDialogTest.entry(1, "When", 6);
        // The value equals the second item's key, so "later" selects the second item and its label
        // "Later", not the first item.
        when.predefinedValue = "later";
        when.answerItems = new AnswerItem[] {new AnswerItem("soon", "Soon", false, null, false),
                new AnswerItem("later", "Later", false, null, false)};
        QuestionDialog dialog = QuestionDialogTest.show(start.activity.screenManager, when);
        // The cast assumes the entry built above becomes a ChoiceField at index 0 of inputViews.
        ChoiceField field = (ChoiceField) dialog.inputViews.get(0);
        assertEquals(2, field.getAdapter().getCount());
        assertEquals("Later", field.getText().toString());
        assertEquals("later", field.getSelectedAnswerItemClientKey());
    }
}
