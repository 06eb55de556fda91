/*
 * Meant to run as a task for a TableListView. It reads the owner's cellViews array each time it
 * runs, and does nothing when the array is null.
 */
package app.table3;

import android.view.View;

import app.answer.AnswerDropdownField;
import searchfield.SearchEditText;
import app.datepicker.BaseDateField;

import java.util.Objects;

/**
 * Runnable that walks the owner's cell views and closes the open pickers of date fields.
 */
public class ViewRefresher implements Runnable {
    public final TableListView owner;

    public ViewRefresher(TableListView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.cellViews != null) {
            // Each entry is checked by type in order. Null entries match no branch and are
            // skipped, and only BaseDateField views have a dialog dismissed.
            for (int i = 0; i < owner.cellViews.length; ++i) {
                View view = owner.cellViews[i];

                if (view instanceof AnswerDropdownField) {
                    Objects.requireNonNull((AnswerDropdownField) view);
                } else if (view instanceof BaseDateField) {
                    ((BaseDateField) view).dismissDialog();
                } else if (view instanceof SearchEditText) {
                    Objects.requireNonNull((SearchEditText) view);
                }
            }
        }
    }
}
