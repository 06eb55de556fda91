/*
 * Shows a confirmation dialog for an action option, titled with the item's data and carrying its
 * message and button texts. Confirming always succeeds, so FullWidthDialog dismisses it and runs
 * the action.
 */
package app.options;

import app.render2.TypedValue2;
import app.style.ThemeProvider;
import ui.settings.ActionElement;

/**
 * Asks to confirm an option's action (optimise or reset) by showing its message.
 */
public class DateOptionDialog extends FullWidthDialog {
    public final ActionElement item;

    public DateOptionDialog(ActionElement item, OptionListener listener, ThemeProvider theme) {
        // The item's data must be a String, or the cast fails.
        super(listener, theme, (String) item.data, item.message);
        this.item = item;
        setFooterButtons(item.cancelText, item.applyText, theme);
    }

    @Override
    public TypedValue2 getItem() {
        return this.item;
    }

    @Override
    public boolean apply() {
        // Nothing is typed in, so there is no value to check.
        return true;
    }
}
