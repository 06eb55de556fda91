/*
 * A QuestionChanges that also collects table and list changes until a view takes them. Producers
 * set the fields below. isDirty reports whether anything is waiting, and reset returns every field
 * to its empty state after the view has been updated.
 */
package selection;

import app.model.key.ItemPosition;
import app.questionstate.QuestionChanges;

import java.util.Vector;

/**
 * The changes to a table or list since its view was last updated: besides the inserted, updated
 * and removed items of every selection state, the indexes still to load, the moves of the focus
 * and whether the whole list is to be refreshed or is complete.
 */
public class GroupSelection extends QuestionChanges {

    public final Vector pendingIndices = new Vector();
    public boolean reordered;
    public boolean scrolled;
    public boolean jump;
    public boolean refresh;
    public boolean complete;
    public boolean forceComplete;
    /**
     * -1 means no focus move was recorded. isDirty treats any value above -1 as a change.
     */
    public int fromIndex = -1;
    public int toIndex = -1;
    public ItemPosition selection;
    public String[] groupMessage;

    public GroupSelection(int syncId, byte type) {
        super(syncId, type);
    }

    @Override
    public boolean isDirty() {
        // Every field that reset clears must be tested here, so that a reset batch reports as
        // clean.
        return super.isDirty() || !pendingIndices.isEmpty() || reordered || scrolled || jump || refresh
                || complete || forceComplete || fromIndex > -1 || toIndex > -1 || selection != null
                || groupMessage != null;
    }

    /** The values handed to the whole table count as its message (UpdateBatch's onGroupMessage). */
    @Override
    public boolean hasMessage() {
        return super.hasMessage() || groupMessage != null;
    }

    @Override
    public void reset() {
        super.reset();
        pendingIndices.clear();
        // All flags are cleared together, so no part of one batch leaks into the next.
        reordered = scrolled = jump = refresh = complete = forceComplete = false;
        fromIndex = -1;
        toIndex = -1;
        selection = null;
        groupMessage = null;
    }
}
