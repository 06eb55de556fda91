/*
 * Exercises ListManager's queue of notified synevels and its repeat timing on a manager built with
 * every collaborator null. One test queues a synevel, withdraws it, and then clears the pending
 * state. The other registers a synevel with an interval and checks when it is reported as due and
 * what wait is returned.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.masterdata.ExtendedSynevel;
import app.masterdata.Synevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the synevel list that the menu and the sync read: synevels queued by push
 * notifications and synevels due to start again.
 */
@RunWith(RobolectricTestRunner.class)
public class ListManagerTest {

    static ListManager list() {
        // All seven collaborators are null, so only methods that do not reach them can be called.
        return new ListManager(null, null, null, null, null, null, null);
    }

    @Test
    public void aNotifiedSynevelIsQueuedUntilWithdrawnOrSynced() {
        ListManager list = list();
        ExtendedSynevel item = new ExtendedSynevel();
        item.muid = 7;

        // handleItem with true queues the synevel by its muid and sets pendingState to 4.
        list.handleItem(item, true);
        assertTrue(list.isQueued(7));
        assertEquals(4, list.pendingState);

        list.hideItem(7, true);
        assertFalse(list.isQueued(7));

        list.handleItem(item, false);
        // clearPending drops the queue and returns pendingState to 0.
        list.clearPending();
        assertFalse(list.isQueued(7));
        assertEquals(0, list.pendingState);
    }

    @Test
    public void aSynevelWithAnIntervalIsDueAgainOnlyOnceItsTimeHasCome() {
        ListManager list = list();
        Synevel repeating = new Synevel();
        repeating.muid = 3;
        repeating.bonus = 1;
        // Registered directly in itemsById so that updateExpiry can find it by id.
        list.itemsById.put(3, repeating);

        list.updateExpiry(3, false);
        assertNull(list.getNextExpiry());
        int wait = list.getTimeoutMillis(false);
        // The next check is about a minute away. The lower bound leaves room for time spent in the
        // test.
        assertTrue(wait > 55000 && wait <= 60000);

        list.expiryById.put(3, System.currentTimeMillis() - 1);
        // An expiry already in the past is reported once and then consumed, so the second call
        // gives null.
        assertEquals(Integer.valueOf(3), list.getNextExpiry());
        assertNull(list.getNextExpiry());
        // With nothing left to wait for, there is no timeout.
        assertNull(list.getTimeoutMillis(false));

        // flags 1 drops the interval, as the synevel reader does
        repeating.flags = 1;
        list.updateExpiry(3, false);
        assertNull(list.getTimeoutMillis(false));
    }
}
