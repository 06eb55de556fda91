/*
 * Base of the option dialogs. The constructor sets the header and message, and a subclass adds its
 * fields to contentLayout and viewList and then sets the footer buttons. onClick ties the buttons
 * to apply, dismiss and the listener.
 */
package app.options;

import android.view.View;

import app.render2.TypedValue2;
import app.style.ThemeProvider;
import dialog.ModalDialog;

/**
 * The dialog of one option, as wide as the screen's shorter side: a title and message, the
 * option's fields, and apply and cancel. Apply stores the entered value in the option and hands
 * it to the listener; a value that is not valid keeps the dialog open.
 */
public abstract class FullWidthDialog extends ModalDialog {
    public final OptionListener listener;
    public final ThemeProvider theme;

    public FullWidthDialog(OptionListener listener, ThemeProvider theme, String title, String message) {
        super(theme);
        this.listener = listener;
        this.theme = theme;
        setHeader(null, title, false, theme);
        setMessage(message, theme);
    }

    /** The option this dialog edits. */
    public abstract TypedValue2 getItem();

    /** Stores the entered value in the option; false if it is not valid. */
    public abstract boolean apply();

    @Override
    public void onClick(View v) {
        if (v == this.confirmButton) {
            // apply runs first, so the item already holds the new value when the listener gets it.
            // A false result leaves the dialog open and sends nothing.
            if (apply()) {
                dismiss();
                this.listener.runElementAction(getItem());
            }
        } else if (v == this.cancelButton) {
            // Cancel closes without calling apply, so the option keeps its old value.
            dismiss();
        }
    }
}
