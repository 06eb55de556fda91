/*
 * Adds only a theme to AnswerDropdownField. Every argument goes to the super constructor
 * unchanged. After that, the background is replaced with a text-field drawable from
 * StyleDrawables, built from the theme and the editable flag. The theme itself is kept in a public
 * field.
 */
package app.ui.form;

import android.content.Context;

import app.answer.AnswerDropdownField;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui2.StyleDrawables;
import options.OptionItem;

/**
 * The drop-down of a question dialog's choice entry (constraint 6): an AnswerDropdownField drawn
 * as a text field of the dialog's theme. getSelectedAnswerItemClientKey gives the chosen answer.
 */
public class ChoiceField extends AnswerDropdownField {
    public final StyleState theme;

    public ChoiceField(Context context, String title, Point2 titleStyle, byte titleAlignment, String description,
                       OptionItem[] options, boolean editable, Point2 textStyle, byte textAlignment, int index,
                       StyleState theme, ValueProvider iconProvider, ScreenCallback keyHandler, boolean emptyAllowed,
                       String extraText, boolean extraFlag) {
        super(context, title, titleStyle, titleAlignment, description, options, editable, textStyle, textAlignment,
                index, iconProvider, keyHandler, emptyAllowed, extraText, extraFlag);
        this.theme = theme;
        // Set after super returns, so it replaces any background the parent constructor applied.
        // The false and -1 arguments are passed to StyleDrawables as they are.
        setBackground(StyleDrawables.createTextFieldBackground(theme, false, -1, editable));
    }
}
