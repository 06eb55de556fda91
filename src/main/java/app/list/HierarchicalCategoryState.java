/*
 * Builds a category tree from Synevel records. Each node is keyed by one path element and keeps
 * its child nodes in children. It files item ids either in itemIds, with one flag byte per id in
 * itemFlags, or in hiddenIds. mergeChild is called on a root node at categoryLevel 0 and recurses
 * one level per call, creating or updating nodes from parallel per-level arrays. removeChild walks
 * the same path to drop an id and prune nodes that end up empty. getVisibleChildren,
 * getVisibleItemIds and countVisibleItems read the result.
 */
package app.list;

import app.masterdata.Synevel;
import app.util3.StringUtils2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HierarchicalCategoryState {
    /**
     * Depth of this node and the index into the path arrays that picks its children; the
     * no-argument constructor gives 0, and each child made by mergeChild gets one more than its
     * parent.
     */
    public final int categoryLevel;
    public final String categoryName;
    /**
     * Maps one path element to the child node built for it, so merging the same element again
     * reuses that node.
     */
    public final Hashtable children = new Hashtable();
    public final Vector itemIds = new Vector();
    public final Vector hiddenIds = new Vector();
    /**
     * One flag byte per id in itemIds; mergeChild adds both together and removeChild removes both,
     * which getVisibleItemIds relies on when it unboxes the flag.
     */
    public final Hashtable itemFlags = new Hashtable();
    public String name;
    /**
     * Every constructor overwrites this initializer, so the no-argument constructor leaves 0;
     * mergeChild compares it with itemSequence to decide whether incoming data overwrites a child.
     */
    public long sequence = Short.MIN_VALUE;
    public byte level;
    public byte hidden;
    public String subtext;
    public String voiceCommand;
    public Short icon;
    public String priority;
    public boolean flag;

    public HierarchicalCategoryState() {
        // Root-style node with an empty categoryName, categoryLevel 0, sequence 0 and no
        // attributes set.
        this("", null, null, (byte) 0, null, 0, 0, (byte) 0, null, null, null, false);
    }

    public HierarchicalCategoryState(final String categoryName, final String name, final String subtext,
                                      final byte level, final HierarchicalCategoryState parent, final long sequence,
                                      final int categoryLevel, final byte hidden, final String voiceCommand,
                                      final Short icon, final String priority, final boolean flag) {
        this.categoryName = categoryName;
        this.name = name;
        this.subtext = subtext;
        this.level = level;
        this.sequence = sequence;
        this.categoryLevel = categoryLevel;
        this.hidden = hidden;
        this.voiceCommand = voiceCommand;
        this.icon = icon;
        this.priority = priority;
        this.flag = flag;
    }

    public Hashtable getVisibleChildren() {
        final Hashtable result = new Hashtable();
        final Enumeration keys = children.keys();
        while (keys.hasMoreElements()) {
            final String key = (String) keys.nextElement();
            final HierarchicalCategoryState child = (HierarchicalCategoryState) children.get(key);
            // Only children whose hidden byte is 0 are copied into a new table, so callers can
            // change the result without touching children.
            if (child.hidden == 0) {
                result.put(key, child);
            }
        }
        return result;
    }

    public Vector getVisibleItemIds() {
        final Vector result = new Vector();
        final int size = itemIds.size();
        for (int i = 0; i < size; i++) {
            final Integer muid = (Integer) itemIds.elementAt(i);
            final Byte flags = (Byte) itemFlags.get(muid);
            // An id is kept only when its flag byte is 0; any other value drops it from the
            // result.
            if (flags.byteValue() == 0) {
                result.add(muid);
            }
        }
        return result;
    }

    public HierarchicalCategoryState getChild(final String key) {
        final Object child = children.get(key);
        if (child != null) {
            return (HierarchicalCategoryState) child;
        }
        return null;
    }

    public int countVisibleItems() {
        // Adds the itemIds sizes of this node and of every descendant, with no filtering by flags,
        // hidden bytes or hiddenIds; two ids here plus a child holding three gives 5.
        int count = itemIds.size();
        final Enumeration keys = children.keys();
        while (keys.hasMoreElements()) {
            final HierarchicalCategoryState child = (HierarchicalCategoryState) children.get(keys.nextElement());
            count += child.countVisibleItems();
        }
        return count;
    }

    /**
     * Walks one level per call along concatenatedName, creating or updating nodes, and files the
     * synevel's id at the node where the path ends or the next element is empty.
     */
    public void mergeChild(final String[] concatenatedName, final String[] names, final String[] subtexts, final byte[] levels,
                    final byte[] states, final byte[] icons, final String[] voiceCommands, final String[] priorities,
                    final boolean[] flags, final Synevel synevel, final long itemSequence) {
        // collect children of the same name
        if ((categoryLevel < concatenatedName.length) && !StringUtils2.isEmpty(concatenatedName[categoryLevel])) {
            // Path ["A","B"] from the root (level 0) creates or finds A (level 1), then B (level
            // 2), where 2 is not below the length 2 and the id is filed; with ["A",""] the id is
            // filed at A instead.
            final String key = concatenatedName[categoryLevel];
            HierarchicalCategoryState child = getChild(key);
            if (child == null) {
                final String name = names[categoryLevel];
                final String subtext = subtexts[categoryLevel];
                final byte level = levels[categoryLevel];
                final byte hidden = states[categoryLevel];
                final String voiceCommand = voiceCommands[categoryLevel];
                // The icon byte is sign-extended to a short before boxing.
                final Short icon = new Short((short) icons[categoryLevel]);
                final String priority = priorities[categoryLevel];
                final boolean flag = flags[categoryLevel];
                // The new node takes itemSequence as its sequence and sits one level below this
                // one.
                child = new HierarchicalCategoryState(key, name, subtext, level, this, itemSequence, categoryLevel + 1,
                        hidden, voiceCommand, icon, priority, flag);
                children.put(key, child);
            } else {
                // Data with an equal or newer sequence replaces the child's attributes. With a
                // stored sequence of 10, incoming 12 updates the child and stores 12, while
                // incoming 8 goes to the subtext-only branch. The subtext is replaced only by a
                // non-empty one.
                if (itemSequence >= child.sequence) {
                    child.name = names[categoryLevel];
                    child.sequence = itemSequence;
                    child.level = levels[categoryLevel];
                    child.hidden = states[categoryLevel];
                    child.voiceCommand = voiceCommands[categoryLevel];
                    final Short icon = new Short((short) icons[categoryLevel]);
                    child.icon = icon;
                    child.priority = priorities[categoryLevel];
                    child.flag = flags[categoryLevel];
                    if (!StringUtils2.isEmpty(subtexts[categoryLevel])) {
                        child.subtext = subtexts[categoryLevel];
                    }
                } else if (StringUtils2.isEmpty(child.subtext) && !StringUtils2.isEmpty(subtexts[categoryLevel])) {
                    // older data only fills in a missing subtext
                    child.subtext = subtexts[categoryLevel];
                }
            }
            // Recursion continues from the child, and the return below keeps the id from also
            // being filed at intermediate nodes.
            child.mergeChild(concatenatedName, names, subtexts, levels, states, icons, voiceCommands, priorities, flags,
                    synevel, itemSequence);
            return;
        }
        // add item id to this
        final Integer muid = new Integer(synevel.muid);
        // Synevels with hasExt go to hiddenIds and get no flag byte; the others go to itemIds with
        // their codeA stored as the flag.
        if (synevel.hasExt) {
            // The contains checks keep each id once per node when the same synevel is merged
            // again.
            if (!hiddenIds.contains(muid)) {
                hiddenIds.addElement(muid);
            }
        } else if (!itemIds.contains(muid)) {
            itemIds.addElement(muid);
            itemFlags.put(muid, new Byte(synevel.codeA));
        }
    }

    public void removeChild(final String[] parts, final Integer muid) {
        // remove empty categories on return from recursion
        if ((categoryLevel < parts.length) && !StringUtils2.isEmpty(parts[categoryLevel])) {
            final String key = parts[categoryLevel];
            final HierarchicalCategoryState child = (HierarchicalCategoryState) children.get(key);
            // A path element with no matching child ends the walk without touching this node's
            // lists.
            if (child == null) {
                return; // not found
            }
            // deletion recursion
            child.removeChild(parts, muid);
            // The child is pruned only when it has no items, hidden ids or children. Because this
            // check runs after the recursion, nodes emptied deeper down are removed bottom-up.
            if (child.itemIds.isEmpty() && child.children.isEmpty() && child.hiddenIds.isEmpty()) {
                children.remove(key);
            }
        }
        // remove item id from this level after the recursion
        itemIds.removeElement(muid);
        hiddenIds.removeElement(muid);
        itemFlags.remove(muid);
    }

    @Override
    public String toString() {
        return new StringBuilder("HierarchicalCategoryState [_categoryLevel=").append(categoryLevel)
                .append(", _categoryName=").append(categoryName).append("]").toString();
    }
}
