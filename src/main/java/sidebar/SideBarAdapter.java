/*
 * A BaseAdapter that shows the tree manager's visible node ids as rows. A row's id is an index
 * into nodes, and the tree manager gives its depth, children and expansion. Rows are built in
 * code: a 32 dp marker, then an ellipsized label. Rows are reused, and every bound property is set
 * again each time. Clicks on the marker go to the given listener.
 */
package sidebar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.list.PreparedMenuHierarchy;
import app.style.ColorPair;
import app.style.Point2;
import app.tree.MemoryTreeManager;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;

/**
 * Rows of the side navigation: the shown nodes of the tree, indented by depth, with a marker that
 * expands or collapses a node that has children. The selected nodes are filled with itemColors.
 */
public class SideBarAdapter extends BaseAdapter {
    public final Context owner;
    public final List<PreparedMenuHierarchy> nodes;
    public final int indentStep;
    public final MemoryTreeManager<Long> treeManager;
    public final View.OnClickListener listener;
    /** Whether a row shows its number of entries after its name (the synevel count option). */
    public final boolean showNumbers;
    public ColorPair itemColors;
    public Point2 block;
    /**
     * A cached list of visible node ids. It is only refreshed in notifyDataSetChanged, so the tree
     * manager's changes appear only after that call.
     */
    public List<Long> visible;

    public SideBarAdapter(Context owner, List<PreparedMenuHierarchy> nodes, int indentStep, MemoryTreeManager<Long> treeManager,
                          View.OnClickListener listener, ColorPair itemColors, Point2 block, boolean showNumbers) {
        this.owner = owner;
        this.nodes = nodes;
        this.indentStep = indentStep;
        this.treeManager = treeManager;
        this.listener = listener;
        this.itemColors = itemColors;
        this.block = block;
        this.showNumbers = showNumbers;
        this.visible = treeManager.getVisibleList();
    }

    @Override
    public void notifyDataSetChanged() {
        // The list must be refreshed before super notifies the ListView, or getCount would report
        // the old size.
        this.visible = this.treeManager.getVisibleList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.visible.size();
    }

    @Override
    public PreparedMenuHierarchy getItem(int position) {
        // The id is an index into nodes, so nodes must keep the order in which the ids were given
        // out.
        return this.nodes.get(this.visible.get(position).intValue());
    }

    @Override
    public long getItemId(int position) {
        return this.visible.get(position);
    }

    public final int positionOf(long id) {
        // The id is boxed to Long for indexOf. A node that is hidden or unknown gives -1.
        return this.visible.indexOf(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView marker;
        TextView label;
        // A reused row is assumed to have the marker at child 0 and the label at child 1, the
        // order in which they are added below.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            marker = (TextView) row.getChildAt(0);
            label = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(this.owner);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight((int) ScreenUtils.dpToPx(40.0F));
            marker = new TextView(this.owner);
            marker.setGravity(Gravity.CENTER);
            // The marker is a fixed 32 dp wide and fills the row's height, so it gives a steady
            // tap target beside the label.
            marker.setLayoutParams(new LinearLayout.LayoutParams((int) ScreenUtils.dpToPx(32.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            marker.setOnClickListener(this.listener);
            row.addView(marker);
            label = new TextView(this.owner);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // A width of 0 with weight 1 lets the label take the rest of the row and ellipsize
            // there.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        }
        Long id = this.visible.get(position);
        PreparedMenuHierarchy node = this.nodes.get(id.intValue());
        int level = this.treeManager.getLevel(id);
        // The indent grows with depth. With indentStep 2 and level 3, the padding is 12 × 2 × 3 =
        // 72 dp.
        row.setPadding((int) ScreenUtils.dpToPx(12.0F * this.indentStep * level), 0, 0, 0);
        boolean hasChildren = !this.treeManager.getChildren(id).isEmpty();
        // A minus sign means the node is expanded and a plus means it is collapsed. A leaf shows
        // no marker.
        marker.setText(hasChildren ? (this.treeManager.isExpanded(id) ? "\u2212" : "+") : "");
        // The id is read back from the tag in the listener's onClick.
        marker.setTag(id);
        // Set after setOnClickListener, which makes a view clickable, so a leaf's marker ignores
        // taps.
        marker.setClickable(hasChildren);
        label.setText(node.getDisplayName(this.showNumbers));
        if (this.block != null) {
            ViewStyles.applyTextStyle(label, this.block);
            marker.setTextColor(this.block.color);
        }
        // The fill follows the node's expanded flag (the open path), not whether its children are
        // shown. The else branch is needed because a reused row may still carry an earlier fill.
        if (node.expanded && this.itemColors != null) {
            ViewStyles.applyBackgroundFill(this.itemColors, row, 0);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        return row;
    }
}
