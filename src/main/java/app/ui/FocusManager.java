/*
 * Installs FocusListener wrappers on the focusable leaf views of a question view and remembers
 * those views. restoreFocusListeners later puts the wrappers back if something replaced them.
 * attachFocusTracking must run before restoreFocusListeners for the list to hold views, and each
 * attach clears the previous list.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import formdata.MapDataSource;
import app.questionstate.ScreenBase;
import app.questions.QuestionView;
import app.screen.AbstractScreen;

import java.util.ArrayList;
import java.util.List;

public class FocusManager
{

    public AbstractScreen navigator;

    public final String tag = FocusManager.class.getSimpleName();

    public List<View> focusableViews;

    public FocusManager(AbstractScreen navigator)
    {
        this.navigator = navigator;
        focusableViews = new ArrayList<>();
    }

    /**
     * Walks children from last to first and recurses into groups. Only focusable leaves whose
     * class is a View subclass get a wrapper, each keeping the listener it replaces.
     */
    public final void collectFocusables(ViewGroup container, ScreenBase tracker) {

        for (int i = container.getChildCount() - 1; i >= 0; --i) {

            View view = container.getChildAt(i);

            if (view instanceof ViewGroup) {
                collectFocusables(((ViewGroup) view), tracker);
            } else if (view != null && view.isFocusable() && view.getClass() != View.class) {
                focusableViews.add(view);

                View.OnFocusChangeListener currentListener = view.getOnFocusChangeListener();


                FocusListener listener = new FocusListener(this, currentListener, tracker);
                view.setOnFocusChangeListener(listener);
            }
        }
    }

    public void attachFocusTracking(ViewGroup questionView, MapDataSource entry)
    {

        // Clearing here means only the most recently attached question view is tracked.
        focusableViews.clear();

        if (entry instanceof ScreenBase) {
            ScreenBase tracker = ((ScreenBase) entry);
            collectFocusables(questionView, tracker);
        }

    }

    public void attachToGroup(MapDataSource entry, QuestionView[] questionViews)
    {

        // Indexes the array by the entry's screen id, so that id must be a valid index into
        // questionViews.
        QuestionView theView = questionViews[entry.getScreenId()];

        if (entry instanceof ScreenBase) {
            attachFocusTracking(theView, entry);
        }
    }

    public void restoreFocusListeners()
    {

        for (View focusableView : focusableViews) {
            // the listener stored by FocusListener under this tag key
            View.OnFocusChangeListener tagListener = (View.OnFocusChangeListener) focusableView.getTag(67108864);
            // The tag is set only in FocusListener.onFocusChange, so only views that have had a
            // focus change are restored. The tag key must match the one used there.
            if (tagListener != null && tagListener != focusableView.getOnFocusChangeListener())
                focusableView.setOnFocusChangeListener(tagListener);
        }
    }
}
