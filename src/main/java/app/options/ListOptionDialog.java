/*
 * Collects a password in two masked single-line fields. On confirm it stores the password in the
 * item's extra, but only when both texts match exactly.
 */
package app.options;

import android.text.InputType;
import android.widget.EditText;

import app.render2.TypedValue2;
import app.style.ThemeProvider;
import ui.settings.ActionItem;

/**
 * Asks for a secret (an encryption password), typed twice; apply needs both to agree.
 */
public class ListOptionDialog extends FullWidthDialog {
    public final ActionItem item;
    public final EditText first;
    public final EditText second;

    public ListOptionDialog(ActionItem item, OptionListener listener, ThemeProvider theme) {
        super(listener, theme, (String) item.data, item.subtitle);
        this.item = item;
        // passwordField adds each field to viewList and contentLayout as it is made, so the first
        // field is placed above the second.
        this.first = passwordField();
        this.second = passwordField();
        setFooterButtons(item.cancelText, item.applyText, theme);
    }

    /**
     * Called from the constructor, so it may only use what the dialog base has already set up:
     * viewList, contentLayout and the context.
     */
    public final EditText passwordField() {
        EditText field = new EditText(getContext());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSingleLine(true);
        this.viewList.add(field);
        this.contentLayout.addView(field);
        return field;
    }

    @Override
    public TypedValue2 getItem() {
        return this.item;
    }

    @Override
    public boolean apply() {
        String password = this.first.getText().toString();
        // The comparison is exact and case-sensitive. Two empty fields match, so an empty password
        // is accepted.
        if (!password.equals(this.second.getText().toString())) {
            // The error goes on the second field, and the false result keeps the dialog open.
            this.second.setError("\u2260");
            return false;
        }
        this.item.extra = password;
        return true;
    }
}
