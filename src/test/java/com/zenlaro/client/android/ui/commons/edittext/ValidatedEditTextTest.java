/*
 * Checks that the question dialog's confirm button waits for a valid value in a required mail
 * entry. It shows a one-entry dialog of value type 1 on a started client and walks the confirm
 * button through three states: empty, an invalid address and a valid one. Text goes in through
 * type, which advances the main looper's virtual clock past the delayed check, so isValid and
 * getErrorText reflect the new text before confirm is pressed.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.ClientProxy;
import app.masterdata.Answer;
import app.ui.item.MultiTextItem;
import dialog.QuestionDialog;
import dialog.QuestionDialogTest;

/**
 * A required mail entry of the question dialog: confirm keeps the dialog open while the field is
 * empty or its value fails the check that runs after typing, and the row tells why.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatedEditTextTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /**
     * One second of idled virtual time covers the 750 ms delay with room to spare.
     */
    private static void type(ValidatedEditText field, String text) {
        field.setText(text);
        // The check runs 750 ms after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void confirmWaitsForARequiredValidValue() throws Exception {
        start = ClientStart.toMainMenu();
        Answer mail = QuestionDialogTest.entry(1, "Mail", 1);
        mail.showIcon = true;
        QuestionDialog dialog = QuestionDialogTest.show(start.activity.screenManager, mail);
        // The dialog's only entry sits at index 0 of both lists: the input field in inputViews and
        // its labelled row in itemViews.
        TextItemEditText field = (TextItemEditText) dialog.inputViews.get(0);
        MultiTextItem row = (MultiTextItem) dialog.itemViews.get(0);

        // With the field still empty, confirm leaves the dialog open and the row shows the
        // helper's "required-input" text.
        dialog.onClick(dialog.confirmButton);
        assertTrue(dialog.isShowing());
        assertEquals(ClientProxy.getInstance().helper.getText("required-input"), row.valueInfoTextView.getText().toString());

        // Without an @ the value fails the check, and the row shows the field's own error text
        // instead of the required message.
        type(field, "ann.example.com");
        assertFalse(field.isValid());
        dialog.onClick(dialog.confirmButton);
        assertTrue(dialog.isShowing());
        assertEquals(field.getErrorText(), row.valueInfoTextView.getText().toString());

        // Once the value holds an @, the check passes and confirm closes the dialog.
        type(field, "ann@example.com");
        dialog.onClick(dialog.confirmButton);
        assertFalse(dialog.isShowing());
    }
}
