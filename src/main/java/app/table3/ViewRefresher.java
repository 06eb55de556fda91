package app.table3;

import android.view.View;

import app.answer.AnswerDropdownField;
import searchfield.SearchEditText;
import app.datepicker.BaseDateField;

import java.util.Objects;

/**
 * Runnable that walks the owner's cell views and refreshes date fields.
 */
public class ViewRefresher implements Runnable {
    public final TableListView owner;

    public ViewRefresher(TableListView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null cell view array means there is nothing to refresh.
        if (TableListView.getCellViews(owner) != null) {
            for (int i = 0; i < TableListView.getCellViews(owner).length; ++i) {
                View view = TableListView.getCellViews(owner)[i];

                if (view instanceof AnswerDropdownField) {
                    Objects.requireNonNull((AnswerDropdownField) view);
                } else if (view instanceof BaseDateField) {
                    ((BaseDateField) view).refresh();
                } else if (view instanceof SearchEditText) {
                    Objects.requireNonNull((SearchEditText) view);
                }
            }
        }
    }
}
