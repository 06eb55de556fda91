/*
 * A ListView that owns both the node list and its MemoryTreeManager. buildTree must run first,
 * because it gives every node an id equal to its index and records the parent links. updateNodes
 * marks the open path and can reveal it. Tree changes reach the adapter through the registered
 * observer. Row clicks send event 100 to the host's current page, and marker clicks collapse or
 * expand that node's subtree.
 */
package sidebar;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.dispatch.ControllerEvent;
import app.dispatch.EventMessage;
import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import app.screen.ScreenManager;
import app.style.Point2;
import app.style.StyleState;
import app.tree.MemoryTreeManager;
import app.tree.TreeBuilder;
import events.ScreenSelectionEventData;

/**
 * The category tree of the side navigation. Node ids are the indexes into nodes; a node's
 * expanded flag marks it as part of the open path. Picking a row opens its category (event 100
 * with the row's path, without its item count, and the current screen's answers); the marker
 * beside a row expands or collapses it.
 */
public class SideBarListView extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener {
    public final Context owner;
    public final ScreenManager host;
    public final List<PreparedMenuHierarchy> nodes = new ArrayList<>();
    public final MemoryTreeManager<Long> treeManager = new MemoryTreeManager<>();
    /**
     * The view is its own marker listener, and this field is what the adapter is given.
     */
    public final View.OnClickListener listener = this;
    public SideBarAdapter adapter;
    public StyleState style;
    public Point2 block;
    public int savedPosition;
    public int savedOffset;
    public int savedChildCount;

    public SideBarListView(Context owner, ScreenManager host) {
        super(owner);
        this.owner = owner;
        this.host = host;
        setOnItemClickListener(this);
        // Any change the tree manager reports refreshes the adapter, which reloads its visible
        // list. Before an adapter is set, changes are ignored.
        this.treeManager.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** Adds root and all its descendants, in order, with ids counting up from nodes.size(). */
    public void buildTree(PreparedMenuHierarchy root, TreeBuilder<Long> builder) {
        addNode(null, root, builder);
    }

    public final void addNode(Long parent, PreparedMenuHierarchy node, TreeBuilder<Long> builder) {
        // Ids follow depth-first pre-order. A root with two leaf children gives the root 0 and the
        // children 1 and 2 (on an empty list).
        Long id = (long) this.nodes.size();
        this.nodes.add(node);
        // A null parent makes the node a root in the builder.
        builder.addRelation(parent, id);
        for (PreparedMenuHierarchy child : node.getChildren()) {
            addNode(id, child, builder);
        }
    }

    /**
     * Marks the nodes whose key is one of keys as open; with expand, also shows the path down to
     * each of them.
     */
    public void updateNodes(PathKey[] keys, boolean expand) {
        for (int i = 0; i < this.nodes.size(); i++) {
            PreparedMenuHierarchy node = this.nodes.get(i);
            // Every flag is cleared first, so nodes that are no longer in keys lose their mark. A
            // null keys array clears all of them.
            node.expanded = false;
            if (keys == null) {
                continue;
            }
            for (PathKey key : keys) {
                if (key != null && key.equals(node.key)) {
                    node.expanded = true;
                }
            }
            // Walks up from the node, showing each ancestor and all of that ancestor's children,
            // so every level of the path shows its siblings.
            if (node.expanded && expand) {
                Long parent = this.treeManager.getNode((long) i).parent;
                while (parent != null) {
                    this.treeManager.getNode(parent).visible = true;
                    for (Long sibling : this.treeManager.getChildren(parent)) {
                        this.treeManager.getNode(sibling).visible = true;
                    }
                    parent = this.treeManager.getNode(parent).parent;
                }
                // The open node's own children are shown as well.
                for (Long child : this.treeManager.getChildren((long) i)) {
                    this.treeManager.getNode(child).visible = true;
                }
            }
        }
        // A single notify after the whole loop refreshes the adapter once, not once per node.
        this.treeManager.notifyDataChanged();
    }

    public int getScrollPosition() {
        return getFirstVisiblePosition();
    }

    public int getScrollOffset() {
        View first = getChildAt(0);
        // The first child's top minus the top padding. Together with the first visible position,
        // this is what setSelectionFromTop needs to restore the same spot.
        return first == null ? 0 : first.getTop() - getPaddingTop();
    }

    /**
     * Puts the list back where it was saved; after a rebuild with fewer rows than were shown, the
     * first open row is brought into view instead.
     */
    public void restorePosition(boolean rebuilt) {
        int position = this.savedPosition;
        // The saved position is trusted unless a rebuild left fewer rows than it. With no open
        // row, position 0 is used.
        if (rebuilt && this.adapter != null && position >= this.adapter.getCount()) {
            position = Math.max(0, firstOpenRow());
        }
        setSelectionFromTop(position, this.savedOffset);
    }

    public final int firstOpenRow() {
        if (this.adapter == null) {
            return -1;
        }
        // Goes through adapter positions, so only visible rows are found.
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (this.adapter.getItem(i).expanded) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PreparedMenuHierarchy node = this.adapter.getItem(position);
        // Nodes whose key is not a PathKey, and clicks when no page is current, do nothing.
        if (this.host.currentPage != null && node.key instanceof PathKey) {
            ControllerEvent current = this.host.getState();
            // The answers are the current state's data, or null when there is no state.
            Object answers = current == null ? null : current.getData();
            this.host.currentPage.sendWith(100, new EventMessage(new ScreenSelectionEventData(new PathKey(((PathKey) node.key).parts), answers)));
        }
    }

    /** The marker of a row with children: expands or collapses it. */
    @Override
    public void onClick(View marker) {
        Long id = (Long) marker.getTag();
        // Only markers carry an id tag. Any other view is ignored.
        if (id == null) {
            return;
        }
        if (this.treeManager.isExpanded(id)) {
            // Hides the whole subtree below the node. The explicit notify makes the observer
            // refresh the adapter.
            this.treeManager.setVisibleBelow(this.treeManager.getNode(id), false);
            this.treeManager.notifyDataChanged();
        } else {
            // Shows the node's children.
            this.treeManager.expandChildren(id);
        }
    }
}
