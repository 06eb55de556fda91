/*
 * A thin front for MemoryTreeManager.addChild: a parent must be added before its children, and a
 * repeated child id throws IllegalArgumentException.
 */
package app.tree;

/**
 * Fills a MemoryTreeManager node by node.
 */
public class TreeBuilder<T> {
    public final MemoryTreeManager<T> manager;

    public TreeBuilder(MemoryTreeManager<T> manager) {
        this.manager = manager;
    }

    /** Adds child under parent; a null parent puts it at the top level. */
    public void addRelation(T parent, T child) {
        this.manager.addChild(parent, child);
    }
}
