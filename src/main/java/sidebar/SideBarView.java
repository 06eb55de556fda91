/*
 * Builds the side navigation column of a split layout: a vertical LinearLayout whose share of the
 * width comes from its weight, holding a title bar above a SideBarListView that fills the rest of
 * the height. The constructor builds the tree from the container's index info, expands and then
 * collapses everything below the root, and loads the container's columns into the nodes. Only
 * after that does it attach the adapter, which reads those nodes and the tree manager. The toggle
 * button hands hiding back to the ScreenManager. installLayoutListener scrolls once to the first
 * open row after the next layout.
 */
package sidebar;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.ClientProxy;
import app.screen.ScreenManager;
import app.table.Container;
import app.tree.TreeBuilder;
import app.ui.util.ScreenUtils;

/**
 * The side navigation of the split layout (large screens): a title bar with a button that hides
 * it again, and the category tree of the current container below.
 */
public class SideBarView extends LinearLayout {
    /** The side bar's last blended background colour; -1 until one is known. */
    public static int lastBackgroundColor = -1;

    public final Container model;
    public final ScreenManager host;
    public final LinearLayout titleBarLayout;
    public final TextView titleView;
    public final Button toggleButton;
    public final SideBarListView listView;

    public SideBarView(Context context, Container model, float weight, final ScreenManager host) {
        super(context);
        this.model = model;
        this.host = host;
        setOrientation(VERTICAL);
        // Width 0 with a weight lets the parent LinearLayout share its horizontal space by weight,
        // while the height fills the parent.
        setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        setContentDescription("SideBarView");

        this.titleBarLayout = new LinearLayout(context);
        this.titleBarLayout.setOrientation(HORIZONTAL);
        this.titleBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        this.titleBarLayout.setMinimumHeight((int) ScreenUtils.dpToPx(48.0F));
        this.titleView = new TextView(context);
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setPadding((int) ScreenUtils.dpToPx(12.0F), 0, 0, 0);
        this.titleView.setText(ClientProxy.getInstance().helper.getText("options-showSideNav"));
        // Width 0 with weight 1 gives the title all the room the button leaves, and the
        // single-line ellipsizing cuts long text at its end.
        this.titleBarLayout.addView(this.titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        this.toggleButton = new Button(context);
        this.toggleButton.setText("\u00AB");
        int size = (int) ScreenUtils.dpToPx(40.0F);
        this.toggleButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        this.toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only asks the host to hide the side nav; this view changes nothing of
                // its own.
                host.setSideNavVisible(false);
            }
        });
        this.titleBarLayout.addView(this.toggleButton);
        addView(this.titleBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.listView = new SideBarListView(context, host);
        this.listView.buildTree(model.getIndexInfo(), new TreeBuilder<>(this.listView.treeManager));
        Long rootId = 0L;
        // Expanding and then collapsing below root id 0 runs over the whole tree built just above,
        // so the collapsed state is the one that remains.
        this.listView.treeManager.expandBelow(rootId);
        this.listView.treeManager.collapseBelow(rootId);
        this.listView.updateNodes(model.getColumns(), true);
        // The adapter is made after updateNodes has filled listView.nodes, which it is given. It
        // is kept in listView.adapter as well as being set on the list.
        this.listView.setAdapter(this.listView.adapter = new SideBarAdapter(context, this.listView.nodes, 1, this.listView.treeManager,
                this.listView.listener, null, null, model.isEditable()));
        // Height 0 with weight 1 makes the list take all the height left under the title bar.
        addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
    }

    /** After the next layout, brings the first open row of the tree into view. */
    public void installLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the scroll runs after one layout only and
                // not after every later one.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int row = listView.firstOpenRow();
                // A negative row means there is no open row. Otherwise the list jumps only when
                // the row is out of view: with rows 0 to 12 visible, row 30 is selected and row 5
                // stays put.
                if (row >= 0 && (row < listView.getFirstVisiblePosition() || row > listView.getLastVisiblePosition())) {
                    listView.setSelection(row);
                }
            }
        });
    }
}
