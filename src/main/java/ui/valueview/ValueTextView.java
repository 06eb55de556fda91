/*
 * A text view used as a tappable value. It never takes focus, is at least the standard button
 * height, and can report its current text to a ChoiceListener on each click.
 */
package ui.valueview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.ui2.Dimens;
import app.ui3.ChoiceListener;

public class ValueTextView extends TextView {

    public ValueTextView(final Context context) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setMinimumHeight(Dimens.buttonSize);
    }
    /**
     * The text is read at click time, and this replaces any earlier click listener.
     */
    public void setValueChangeListener(ChoiceListener listener){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChoiceSelected(v, getText().toString());
            }
        });
    }
}
