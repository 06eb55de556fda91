/*
 * Checks the order in which UpdateBatch.apply replays a SelectionState's deletions, insertions and
 * updates onto a listener. A recording VolumeListener logs each callback as a short word, so a
 * test can compare the whole call sequence with one list.
 */
package app.focus.events;

import static org.junit.Assert.assertEquals;

import app.model.key.ItemPosition;
import app.model.key.SelectionState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import listeners.OpenCloseListener;
import listeners.VolumeListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A list view follows the changes of its question in the order that keeps its positions right. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBatchTest {

    /** Records what a list view is asked to do. */
    static class ListView implements VolumeListener {
        /**
         * One entry per callback, in call order.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onOpen() { calls.add("open"); }
        @Override public void onClose() { calls.add("close"); }
        /**
         * onPosition is logged as "remove", onVolume as "insert" and onCancel as "renumber". These
         * are the words the expected sequences use.
         */
        @Override public void onPosition(int index, boolean modifiable) { calls.add("remove " + index); }
        @Override public void onVolume(int index, boolean modifiable) { calls.add("insert " + index); }
        @Override public void refreshItemView(int index) { calls.add("bind " + index); }
        @Override public void onCancel() { calls.add("renumber"); }
    }

    private static List<String> apply(SelectionState state) {
        ListView view = new ListView();
        // Wraps the single state and the single listener in one-element arrays. The other two
        // arguments are passed as null.
        new UpdateBatch(new SelectionState[] {state}).apply(new OpenCloseListener[] {view}, null, null);
        return view.calls;
    }

    @Test
    public void removesThenInsertsThenBindsAndRenumbers() {
        SelectionState state = new SelectionState(0, (byte) 0);
        state.deletions.addElement(new ItemPosition(4));
        state.deletions.addElement(new ItemPosition(2));
        state.insertions.addElement(new ItemPosition(3));
        state.insertions.addElement(new ItemPosition(1));
        state.updates.addElement(new ItemPosition(0));

        // Deletions were added as 4, 2 and are removed from the highest index down, so removing 2
        // never shifts 4 to 3. Insertions were added as 3, 1 but run from the lowest up, so 3 is
        // counted after 1 is in place. Binds come next, then the renumbering, all between close
        // and open.
        assertEquals(Arrays.asList("close", "remove 4", "remove 2", "insert 1", "insert 3", "bind 0", "renumber", "open"),
                apply(state));
    }

    @Test
    public void changedItemsAloneKeepTheirNumbers() {
        SelectionState state = new SelectionState(0, (byte) 0);
        state.updates.addElement(new ItemPosition(5));

        // With no insertions or deletions no positions move, so no renumbering is asked for.
        assertEquals(Arrays.asList("close", "bind 5", "open"), apply(state));
    }
}
