/*
 * A mutable node whose children grow only through add. add also clears childIdCache, so
 * getChildIdList rebuilds the id list lazily on its next call.
 */
package app.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree held by MemoryTreeManager: its id, its parent, its depth, whether its row is
 * shown, and its children in order.
 */
public class TreeNode<T> {
    public final T id;
    public final T parent;
    public final int level;
    public boolean visible;
    public final List<TreeNode<T>> children = new ArrayList<>();
    /** The children's ids, built on first use and dropped whenever the children change. */
    public List<T> childIdCache;

    public TreeNode(T id, T parent, int level, boolean visible) {
        this.id = id;
        this.parent = parent;
        this.level = level;
        this.visible = visible;
    }

    public synchronized TreeNode<T> add(T childId, boolean visible) {
        // The child is one level deeper than this node, so under the root at -1 it gets 0.
        TreeNode<T> child = new TreeNode<>(childId, this.id, this.level + 1, visible);
        this.children.add(child);
        this.childIdCache = null;
        return child;
    }

    public synchronized List<T> getChildIdList() {
        if (this.childIdCache == null) {
            this.childIdCache = new ArrayList<>(this.children.size());
            for (TreeNode<T> child : this.children) {
                this.childIdCache.add(child.id);
            }
        }
        // The cached list itself is returned, so callers share it. After the next add it is
        // replaced by a new list rather than updated.
        return this.childIdCache;
    }
}
