/*
 * Holds a tree of ids as TreeNode objects indexed by id, under an invisible root at level -1, so
 * top-level nodes are level 0. addChild grows the tree. The expand and collapse methods change
 * each node's visible flag and then call notifyDataChanged. getVisibleList walks the tree depth
 * first and descends only through visible nodes to produce the rows. The entry points are
 * synchronized on the manager; setVisibleBelow and collectVisible are not, and are called from
 * inside them.
 */
package app.tree;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a tree of ids in memory: which node hangs under which, and which rows are shown.
 * Observers (the list adapter) hear of every change through notifyDataChanged.
 */
public class MemoryTreeManager<T> {
    /**
     * Every node except the root, keyed by id; duplicate ids are rejected and unknown ids are
     * reported by looking them up here.
     */
    public final Map<T, TreeNode<T>> allNodes = new HashMap<>();
    /** The invisible root above the top-level nodes. */
    public final TreeNode<T> rootNode = new TreeNode<>(null, null, -1, true);
    public final List<DataSetObserver> observers = new ArrayList<>();

    public synchronized TreeNode<T> getNode(T id) {
        // null stands for the root, which is never stored in allNodes.
        if (id == null) {
            return this.rootNode;
        }
        TreeNode<T> node = this.allNodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("Unknown tree node " + id);
        }
        return node;
    }

    /** Adds id as the last child of parent (null: the root); a top-level node is shown. */
    public synchronized void addChild(T parent, T id) {
        // Ids must be unique across the whole tree, not only under one parent.
        if (this.allNodes.containsKey(id)) {
            throw new IllegalArgumentException("Tree node " + id + " is already there");
        }
        TreeNode<T> parentNode = getNode(parent);
        // Only children of the root start visible; deeper nodes stay hidden until an expand call
        // shows them. addChild does not notify observers.
        this.allNodes.put(id, parentNode.add(id, parent == null));
    }

    public synchronized List<T> getChildren(T id) {
        return getNode(id).getChildIdList();
    }

    public synchronized int getLevel(T id) {
        return getNode(id).level;
    }

    public synchronized boolean isExpanded(T id) {
        TreeNode<T> node = getNode(id);
        // Only the first child's flag is read, standing for its siblings, because the expand
        // methods set them together; a node without children never counts as expanded.
        return !node.children.isEmpty() && node.children.get(0).visible;
    }

    /** Shows every node below id, at every depth. */
    public synchronized void expandBelow(T id) {
        setVisibleBelow(getNode(id), true);
        notifyDataChanged();
    }

    /** Keeps the children of id shown and hides everything deeper. */
    public synchronized void collapseBelow(T id) {
        // Each child's own flag is left as it is, and only its descendants are hidden. Example:
        // under A with child B and grandchild C, collapseBelow(A) leaves B's flag alone and hides
        // C.
        for (TreeNode<T> child : getNode(id).children) {
            setVisibleBelow(child, false);
        }
        notifyDataChanged();
    }

    /** Shows the children of id (one level), leaving deeper nodes as they are. */
    public synchronized void expandChildren(T id) {
        for (TreeNode<T> child : getNode(id).children) {
            // Grandchildren keep their flags, so a subtree that was expanded earlier reappears
            // expanded.
            child.visible = true;
        }
        notifyDataChanged();
    }

    public final void setVisibleBelow(TreeNode<T> node, boolean visible) {
        for (TreeNode<T> child : node.children) {
            // The flag is set on every descendant, even below a hidden node, because
            // collectVisible reads the flags on its way down.
            child.visible = visible;
            setVisibleBelow(child, visible);
        }
    }

    /** The shown ids in tree order; a node is shown only when all its ancestors are. */
    public synchronized List<T> getVisibleList() {
        List<T> result = new ArrayList<>();
        collectVisible(this.rootNode, result);
        return result;
    }

    public final void collectVisible(TreeNode<T> node, List<T> result) {
        for (TreeNode<T> child : node.children) {
            // A hidden node hides its whole subtree whatever its descendants' flags are, because
            // the walk does not descend into it.
            if (child.visible) {
                result.add(child.id);
                collectVisible(child, result);
            }
        }
    }

    public synchronized void registerObserver(DataSetObserver observer) {
        // Registering the same observer twice is ignored, so it hears each change once.
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    public synchronized void unregisterObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }

    public synchronized void notifyDataChanged() {
        // A copy is iterated, so an observer may register or unregister from onChanged without a
        // ConcurrentModificationException.
        for (DataSetObserver observer : new ArrayList<>(this.observers)) {
            observer.onChanged();
        }
    }
}
