package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.time.Duration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.layer.LayerInfo;
import app.masterdata.Answer;
import app.screen.ScreenManager;
import app.screen.SynevelLinearScreen;
import app.screen.ShowDialogTask;
import app.ui.form.ChoiceField;
import app.ui.form.StepperItem;
import app.ui.item.MultiTextItem;
import navigation.PreparedAnswer;

/**
 * The question dialog that a script shows (ShowDialogTask): one input per entry by its value type,
 * and cancelling closes it, marks it cancelled and releases the waiting script; its OK keeps it
 * open while a required input is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionDialogTest {

    private ScreenManager manager;
    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /** An entry of the dialog: its answer id, label and value type. */
    public static Answer entry(int id, String text, int valueType) {
        Answer answer = new Answer();
        answer.answerID = (short) id;
        answer.clientKey = "k" + id;
        answer.answerText = text;
        answer.attributeType = (byte) valueType;
        answer.margins = new Byte[4];
        answer.paddings = new Byte[4];
        return answer;
    }

    /** Starts the client and shows the dialog of the entries as the script runner does. */
    private QuestionDialog show(Answer... answers) throws Exception {
        start = ClientStart.toMainMenu();
        manager = start.activity.screenManager;
        return show(manager, answers);
    }

    /** Shows the dialog of the entries on a started client as the script runner does (ShowDialogTask). */
    public static QuestionDialog show(ScreenManager manager, Answer... answers) {
        PreparedAnswer[] entries = new PreparedAnswer[answers.length];
        for (int i = 0; i < answers.length; i++) {
            entries[i] = new PreparedAnswer((byte) 0, answers[i], false);
        }
        LayerInfo form = new LayerInfo((byte) 0, entries, null, "Order", "How many?", true, "Cancel", "OK",
                new Hashtable(), manager.controller.manager);
        manager.dialogShown = true;
        new ShowDialogTask(manager, form, null, null).run();
        return manager.optionsDialog;
    }

    @Test
    public void buildsAnInputPerEntryAndCancelReleasesTheScript() throws Exception {
        QuestionDialog dialog = show(entry(1, "Note", 0), entry(2, "Count", 20));
        assertTrue(dialog.isShowing());
        assertEquals(2, dialog.itemViews.size());
        assertTrue(dialog.inputViews.get(0) instanceof TextItemEditText);
        assertTrue(dialog.inputViews.get(1) instanceof StepperItem);

        dialog.onClick(dialog.cancelButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(dialog.submitRequested);
        assertFalse(manager.dialogShown);
    }

    @Test
    public void okWithARequiredInputEmptyShowsTheRequiredMessage() throws Exception {
        // synevel 136 of the stand-in server: its question's on-enter script opens its dialog, whose
        // drop-down and stepper read their theme icons while the script waits for the dialog
        start = ClientStart.toMainMenu();
        manager = start.activity.screenManager;
        ClientStart.tapEntry(start.activity, 136);
        ClientStart.await(() -> manager.optionsDialog != null && manager.optionsDialog.isShowing());
        QuestionDialog dialog = manager.optionsDialog;
        // the required input has no caption: its mark shows alone
        assertEquals("\u25cf", ((MultiTextItem) dialog.itemViews.get(0)).labelView.getText().toString().trim());

        dialog.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("This input is required", ((MultiTextItem) dialog.itemViews.get(0)).valueInfoTextView.getText().toString());

        ((EditText) dialog.inputViews.get(0)).setText("Pears");
        ChoiceField fruit = (ChoiceField) dialog.inputViews.get(1);
        long now = SystemClock.uptimeMillis(); // a tap on the drop-down opens its list
        fruit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fruit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(fruit, "mPopup")).getListView();
        rows.performItemClick(fruit.getAdapter().getView(1, null, rows), 1, 1); // its second row
        StepperItem count = (StepperItem) dialog.inputViews.get(2);
        count.increaseButton.performClick();
        count.increaseButton.performClick();
        assertEquals("5", count.getValue());
        dialog.confirmButton.performClick();
        ClientStart.await(() -> manager.currentPage instanceof SynevelLinearScreen && !dialog.isShowing());
        ((FooterBar) ((SynevelLinearScreen) manager.currentPage).controller).okButton.performClick();
        start.syncFromMainMenu();
        assertEquals("Pears", start.server.keptReplies(136).get("1/1"));
        assertEquals("plums", start.server.keptReplies(136).get("1/5"));
    }

    @Test
    public void theStepperStepsWithinTheEntrysBounds() throws Exception {
        Answer count = entry(2, "Count", 20);
        count.scaleX = 0f;
        count.scaleY = 4f;
        count.weight = 2f;
        StepperItem stepper = (StepperItem) show(count).inputViews.get(0);

        String seen = "";
        for (int i = 0; i < 4; i++) {
            stepper.onClick(stepper.increaseButton);
            seen += stepper.getValue() + " ";
        }
        stepper.onClick(stepper.decreaseButton);
        assertEquals("0 2 4 4 2", seen + stepper.getValue());
    }

    /** A press on the stepper of an out-of-range typed value (9 of 0 to 4) shows the new value as valid at once. */
    @Test
    public void aStepperPressOnAnOutOfRangeValueIsValidAtOnce() throws Exception {
        Answer count = entry(2, "Count", 21);
        count.scaleX = 0f;
        count.scaleY = 4f;
        count.weight = 2f;
        StepperItem stepper = (StepperItem) show(count).inputViews.get(0);
        TextItemEditText edit = stepper.getStepperEditText();
        edit.setText("9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(edit.valid);

        stepper.increaseButton.performClick();
        assertEquals("4", stepper.getValue());
        assertTrue(edit.valid);
    }

    /** A scan into a read-only address field (its action 1: scan) shows the scanned value as invalid when it is no address. */
    @Test
    public void aScanIntoAReadOnlyFieldIsValidated() throws Exception {
        Answer mail = entry(1, "Mail\u00a4\u00a4\u00a4\u00a4N", 1); // segment 4 "N": not editable
        mail.sortOrder = 1;
        TextItemEditText edit = (TextItemEditText) show(mail).inputViews.get(0);
        assertFalse(edit.isFocusable());
        assertSame(edit.validBackground, edit.getBackground());

        edit.onError("no address"); // the scanner hands its result to the field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("no address", edit.getText().toString());
        assertSame(edit.stateBackground, edit.getBackground());
    }
}
