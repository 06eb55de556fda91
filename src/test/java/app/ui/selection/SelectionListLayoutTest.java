/*
 * One test creates the main activity, adds two SelectionItemView rows to a SelectionListLayout and
 * clicks the second. The listener stores the clicked view in a one-element array, because the
 * anonymous class can only write through an effectively final local. The asserts check that the
 * listener gets the clicked row and that selection ends on the second row only.
 */
package app.ui.selection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui3.ChoiceListener;

/** The answer list of a single-choice screen: a chosen answer is the only one selected. */
@RunWith(RobolectricTestRunner.class)
public class SelectionListLayoutTest {

    @Test
    public void choosingAnAnswerDeselectsTheOthersAndTellsTheScreen() {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).create().get();
        final View[] chosen = new View[1];
        SelectionListLayout list = new SelectionListLayout(activity, new ChoiceListener() {
            @Override
            public void onChoiceSelected(View view, Object value) {
                chosen[0] = view;
            }
        });
        // The two rows differ in index, label and the boolean after the label; whatever that flag
        // does at first, the first row must end unselected.
        SelectionItemView first = new SelectionItemView(activity, 1, 0, "Yes", true, null, new StateListDrawable(), 0, true, null, null, null, false);
        SelectionItemView second = new SelectionItemView(activity, 1, 1, "No", false, null, new StateListDrawable(), 0, true, null, null, null, false);
        list.addView(first);
        list.addView(second);
        // refresh runs after both rows are added, so the layout has the full set before the click.
        list.refresh();

        // onClick is called directly, with the row itself as the clicked view, so no touch
        // dispatch is involved.
        second.onClick(second);

        assertSame(second, chosen[0]);
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());
    }
}
