/*
 * Holds the change sets and flags for one sync, identified by syncId and typed by a byte code.
 * markInserted and markDeleted fill the candidates, included and excluded tables, and
 * filterPending reads them back against a source table. The change vectors, the type code and the
 * flags feed hasChanges, needsRefresh and isDirty, which report whether the state has anything to
 * act on. reset clears all of it so the same object can be reused. Instances sort by syncId.
 */
package app.model.key;

import app.dispatch.Level;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.model4.Sortable;

import app.util2.ValueUtils;

import app.util3.StringUtils2;

public class SelectionState implements Sortable {

    public final int syncId;

    public final byte type;

    /**
     * Together with updates and deletions, any entry here makes hasChanges true.
     */
    public final Vector insertions;

    public final Vector updates;

    public final Vector deletions;

    /**
     * Receives values deleted while not excluded. Keys and values are the same string.
     */
    public final Hashtable included;

    /**
     * A value present here keeps markInserted from adding it to candidates. markDeleted removes it
     * from this table instead of adding it to included.
     */
    public final Hashtable excluded;

    /**
     * Values passed to markInserted that were not excluded at that moment. filterPending reads
     * this table.
     */
    public final Hashtable candidates;

    public final Vector results;

    // --------------------------------------------------------------------------
    // additional flags & attributes
    // --------------------------------------------------------------------------
    public boolean changed;
    public String message;

    public boolean hasSelection;
    public int selectedIndex;

    public ItemPosition firstItem;
    public ItemPosition lastItem;

    public Level level;
    public boolean paused;
    public boolean finished;
    public boolean canceled;

    public boolean dirty;
    public boolean reset;
    public boolean ready;
    public boolean locked;
    public boolean closed;

    // --------------------------------------------------------------------------
    // constructor
    // --------------------------------------------------------------------------
    public SelectionState(int syncId, byte type) {
        super();

        changed = false;
        message = null;

        hasSelection = false;
        selectedIndex = -1;

        firstItem = null;
        lastItem = null;

        paused = false;
        finished = false;
        canceled = false;

        dirty = false;
        reset = false;
        ready = false;
        locked = false;
        closed = false;

        this.syncId = syncId;
        this.type = type;

        insertions = new Vector();
        updates = new Vector();
        deletions = new Vector();

        included = new Hashtable();
        excluded = new Hashtable();
        candidates = new Hashtable();

        results = new Vector();

        // level.level is compared against 0 in isDirty, and reset sets it to -1.
        level = new Level();
    }

    /**
     * Iterates the values of labelMap, not its keys, and looks each one up in orderMap. Labels
     * with no order are dropped. For labelMap values "x","y" and orderMap {x=2, y=1}, the result
     * is [y(1), x(2)]. A null or empty labelMap gives an empty array, which is still passed to
     * sortArray with end index -1.
     */
    public final OrderedEntry[] buildSortedEntries(Hashtable labelMap, Hashtable orderMap) {
        OrderedEntry[] sortedEntries = null;

        if (labelMap != null && labelMap.size() != 0) {
            Vector list = new Vector();

            Enumeration e = labelMap.elements();
            while (e.hasMoreElements()) {
                String value = (String) e.nextElement();
                Integer orderValue = (Integer) orderMap.get(value);
                if (orderValue != null) {
                    list.add(new OrderedEntry(orderValue.intValue(), value));
                }
            }

            int size = list.size();
            sortedEntries = new OrderedEntry[size];
            for (int i = 0; i < size; i++) {
                sortedEntries[i] = (OrderedEntry) list.get(i);
            }
        } else {
            sortedEntries = new OrderedEntry[0];
        }

        ValueUtils.sortArray(sortedEntries, 0, sortedEntries.length - 1, null);

        return sortedEntries;
    }

    public final String[] keysOf(OrderedEntry[] sortedEntries) {
        // Returns labels in the order of the given array, so the output of buildSortedEntries
        // yields labels sorted by their order value.
        if (sortedEntries.length == 0) {
            return new String[0];
        }

        String[] labels = new String[sortedEntries.length];
        for (int i = 0; i < sortedEntries.length; i++) {
            labels[i] = sortedEntries[i].label;
        }

        return labels;
    }

    public final ItemPosition[] toItemArray(Vector positions) {
        ItemPosition[] result = null;

        // A null or empty vector gives an empty array, never null. Elements are copied in vector
        // order.
        if (positions != null && positions.size() != 0) {
            int size = positions.size();
            result = new ItemPosition[size];
            for (int i = 0; i < size; i++) {
                result[i] = (ItemPosition) positions.elementAt(i);
            }
        } else {
            result = new ItemPosition[0];
        }

        return result;
    }

    @Override
    public int compareTo(Object obj) {
        SelectionState other = (SelectionState) obj;

        // Compares without subtraction, giving -1, 0 or 1 by ascending syncId.
        if (other.syncId == syncId) {
            return 0;
        }

        return other.syncId > syncId ? -1 : 1;
    }

    public void markInserted(String value) {
        // An excluded value is never recorded as a candidate.
        if (!excluded.containsKey(value)) {
            candidates.put(value, value);
        }
    }

    public void markDeleted(String value) {
        // A delete for an excluded value removes that exclusion. Otherwise the value is recorded
        // as included.
        if (excluded.containsKey(value)) {
            excluded.remove(value);
        } else {
            included.put(value, value);
        }
    }

    public void reset() {
        candidates.clear();
        insertions.clear();

        updates.clear();
        deletions.clear();

        included.clear();
        excluded.clear();

        results.clear();

        changed = false;
        message = null;

        hasSelection = false;
        selectedIndex = -1;

        firstItem = null;
        lastItem = null;

        // Uses -1 so that the level.level >= 0 test in isDirty is false after a reset.
        level.level = -1;

        paused = false;
        finished = false;
        canceled = false;

        dirty = false;
        reset = false;
        ready = false;
        locked = false;
        closed = false;
    }

    public String[] filterPending(Hashtable source) {
        // filter string values which are part of the given source, based on candidates
        if (candidates == null || candidates.size() == 0) {
            return new String[0];
        }
        // Checks the exclusion again because a value may have been excluded after it became a
        // candidate. Only candidates that are also keys of source are returned.
        Vector pending = new Vector();
        Enumeration e = candidates.elements();
        while (e.hasMoreElements()) {
            String value = (String) e.nextElement();
            if (source.containsKey(value)) {
                if (!excluded.containsKey(value)) {
                    pending.add(value);
                }
            }
        }
        return StringUtils2.toStringArray(pending);
    }

    public boolean hasChanges() {
        // Only the three change vectors count. The hash tables and results do not.
        return (deletions.size() > 0 || insertions.size() > 0 || updates.size() > 0);
    }

    public boolean hasLastItem() {
        return (lastItem != null);
    }

    public boolean hasFirstItem() {
        return (firstItem != null);
    }

    public boolean hasSelection() {
        // Reads selectedIndex, not the hasSelection field of the same name, which needsRefresh
        // uses.
        return (selectedIndex > -1);
    }

    public boolean needsRefresh() {
        if (hasChanges()) {
            boolean hasChanges = false;
            // Only the listed type codes need a refresh for pending changes. For example, type 5
            // with insertions and the hasSelection field false returns false.
            switch (type) {
                case 3:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 30:
                case 31:
                case 32:
                case 33:
                case 38:
                case 50:
                case 51:
                case 52:
                    hasChanges = true;
            }
            if (hasChanges) {
                return true;
            }
        }
        if (hasSelection) {
            return true;
        }
        return false;
    }

    public boolean hasMessage() {
        return (message != null);
    }

    public boolean isDirty() {
        // True if any single condition holds, including a level of 0 or more, a message, an edge
        // item, either selection indicator, or any flag.
        return (hasMessage() || level.level >= 0 || hasChanges() || hasLastItem() || hasFirstItem() || hasSelection()
                || needsRefresh() || changed || finished || canceled || dirty || reset || ready || closed || locked);
    }

}
