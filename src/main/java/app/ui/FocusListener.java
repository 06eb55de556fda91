/*
 * Wraps a view's focus listener so it still calls the listener it replaced, and when the view
 * gains focus, enqueues a FocusChangeData with the screen index, answer id and answer key on the
 * manager's navigator. The view id is used as the answer index.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.focus.events.FocusChangeData;
import app.questionstate.ScreenBase;

public class FocusListener implements View.OnFocusChangeListener
{

    public final View.OnFocusChangeListener delegate;

    public final FocusManager owner;

    public final ScreenBase tracker;

    public FocusListener(FocusManager owner, View.OnFocusChangeListener delegate, ScreenBase tracker)
    {
        this.owner = owner;
        this.delegate = delegate;
        this.tracker = tracker;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // remember this listener on the view so it can be restored later
        v.setTag(67108864, this);

        if (delegate != null) {
            // The wrapped listener runs first, on both focus gain and loss.
            delegate.onFocusChange(v, hasFocus);
        }

        if (hasFocus) {
            try {

                int answer_index = v.getId();

                Log.i(owner.tag, "view index =  " + answer_index);

                FocusChangeData focusChangeData = new FocusChangeData(tracker.index, tracker.getAnswerId(answer_index), tracker.getAnswerKey(answer_index));

                owner.navigator.enqueue(focusChangeData);

            } catch (Exception e) {

                // Errors from the lookup or the enqueue are only logged, so focus handling
                // continues.
                Log.e(owner.tag, "Exception in " + owner.tag + ": " + e.toString());
            }
        }
    }
}
