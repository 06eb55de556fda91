/*
 * Builds and runs a question screen that lays out many question cells in a grid taken from the
 * synevel model, then routes keys, footer and header actions and queued updates to those cells.
 * onResult is the entry point: it stores the model, wires the header and footer bars, and picks
 * one of four layout builders from the model's isComplete and isEmpty flags. Each builder fills
 * the shared cells array (indexed by screen id), cellList (creation order) and the focus helpers.
 * bindModel later resizes the same views for a new screen size. Answers leave through
 * sendBlocking, either as this screen (getData) or as an EventMessage.
 */
package app.screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventMessage;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import app.focus.events.UpdateBatch;
import app.layout.Node;
import app.layout.TokenBuilder;
import logging.Logger;
import formdata.MapDataSource;
import events.HotkeyEventData;
import events.Model;
import app.questionstate.ScreenBase;
import app.questions.QuestionView;
import app.questions.QuestionViewObserver;
import app.screen2.FullTextScreenView;
import app.screen2.MultiTextScreenView;
import app.style.EdgeInsets;
import app.style.ValueProvider;
import app.ui.ActionListener;
import app.ui.FocusManager;
import app.ui.FocusNavigator;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ActionMenuItemListener;
import app.ui3.KeyHandler;
import app.ui3.Refreshable;
import app.ui3.WrappingLinearLayout;
import app.util3.StringUtils2;
import config.AnswerTypes;
import listeners.LifecycleListener;
import listeners.OpenCloseListener;
import listeners.VisibilityListener;
import sidebar.ScreenArgs;

public class SynevelComplexGridScreen extends AbstractScreen implements ControllerEvent, KeyHandler, ActionMenuItemListener, Refreshable, VisibilityListener, LifecycleListener, ActionListener {



    /**
     * Model for the whole screen, set in onResult. Nearly every other method reads it, so none of
     * them may run before onResult.
     */
    public Node synevel;


    /**
     * False while a layout builder runs and true afterwards, so onCompleted ignores callbacks that
     * arrive while the grid is still being built.
     */
    public boolean initialized;
    public final ScreenSize screenSize;


    /**
     * One vertical layout per grid entry. Only the column builders (layoutColumns,
     * layoutHorizontalScroll) fill it, and bindModel reads it only in column mode.
     */
    public LinearLayout[] columnLayouts;


    /**
     * Cells in the order they were created, which isReady walks. It differs from the cells array,
     * which is ordered by screen id.
     */
    public List<QuestionView> cellList = new ArrayList<>();


    /**
     * Invisible holder appended after the grid. It stays non-focusable until a hotkey fires, when
     * onKeyDown moves focus onto it.
     */
    public LinearLayout focusLayout;


    /**
     * Cell wrappers indexed [row][group][cell]. Only layoutRowsFixedHeight and
     * layoutRowsScrollable allocate it, sized by row count, countGroups() and countItems().
     */
    public View[][][] cellViews;
    public FocusManager focusHelper;


    public final AppConfig callbacks;

    /**
     * Per-cell containers from layoutRowsFixedHeight, with the same [row][group][cell] shape as
     * cellViews. It stays null for the other layouts, and bindModel checks for that.
     */
    public View[][][] cellContainers;

    /**
     * Question views indexed by their source's screen id, sized to synevel.size(). Every id must
     * therefore lie in 0..size-1, or the store throws ArrayIndexOutOfBoundsException.
     */
    public QuestionView[] cells;
    public FocusNavigator gridHelper;

    public SynevelComplexGridScreen(ScreenSize screenSize, int id, AppConfig callbacks, StartupDelegate startup, QuestionViewObserver callback, ScreenArgs screenArgs) {
        super(id, callbacks, startup, callback, screenArgs);



        this.callbacks = callbacks;

        this.screenSize = screenSize;

        // Created here rather than in onResult because every layout builder calls focusHelper
        // while it adds cells.
        focusHelper = new FocusManager(this);

        Log.i("movii", "SynevelComplexGridScreen");
    }

    @Override
    public void refresh2() {
        // Clears focus only on the two text-entry view types. Other cell types are left alone.
        for (QuestionView v : cells) {
            if (v instanceof FullTextScreenView) {
                ((FullTextScreenView) v).clearFocus();
            } else if (v instanceof MultiTextScreenView) {
                ((MultiTextScreenView) v).clearFocus();
            }
        }
    }


    /**
     * Fills the footer's action menu from the model and registers this screen for both menu items
     * and hotkeys. Call it only after controller holds the footer bar.
     */
    @Override
    public void onBegin() {
        ((FooterBar) controller).populateActionMenu(this.synevel.getNavigation(), this.synevel.getValueProvider(), this.synevel.getButtonBar(), this.synevel.isActionMenuEnabled(), this.synevel.getMenuFlags());
        ((FooterBar) controller).setActionMenuItemListener(this);
        ((FooterBar) controller).setHotkeyListener(this);
    }

    @Override
    public void onCompleted(MapDataSource sd) {
        // Skipped during the build, because gridHelper and focusHelper are still receiving cells
        // then. After that it regroups the cell for the finished source and reattaches focus
        // handling.
        if (initialized) {
            gridHelper.rebuildGroup(sd.getScreenId(), cells);

            focusHelper.attachToGroup((ScreenBase) sd, cells);

        }
    }

    @Override
    public void onEnd() {
        this.controller.setFooterbarVisible(synevel.isFooterVisible());

    }


    @Override
    public boolean onKey(int keyCode, KeyEvent arg2) {
        return onKeyDown(keyCode, arg2);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Assumes onResult has filled cells, and every slot must be non-null. The soft keyboard is
        // hidden after the refresh.
        for (int a = 0; a < cells.length; a++) {
            cells[a].onRefresh();
        }

        KeyboardUtils.hideCurrentKeyboard();
    }


    @Override
    public void onResult(Model event) {
        checkResult(event);


        // The event is cast to Node, so onResult accepts only Node models.
        synevel = (Node) event;
        // Decides three things: whether the second preview is shown, whether back sends an answer,
        // and whether onPause2 redraws the second preview.
        pendingBack = (synevel.hasBackNavigation());

        ValueProvider dataProvider = event.getValueProvider();


        // The header must be found before onShow and onHide run, because both use this.header.
        header = (HeaderBar) view.findViewById(R.id.SynevelScreenHeaderBar);
        onShow();
        onHide();


        controller = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        ViewStyles.styleFooterBar((FooterBar) controller, synevel);
        controller.setNavigationListener(this);

        if (pendingBack)
            controller.showSecondPreview(synevel.getSecondTitle(), (Bitmap) dataProvider.getSecondPreviewIcon(false), (Bitmap) dataProvider.getSecondPreviewIcon(true));
        controller.showFirstPreview(synevel.getFirstTitle(), (Bitmap) dataProvider.getFirstPreviewIcon(false), (Bitmap) dataProvider.getFirstPreviewIcon(true));
        onBegin();

        // The tag marks the root as this screen's content view.
        LinearLayout linearLayout = findView(R.id.SynevelScreen, LinearLayout.class);
        linearLayout.setTag(R.id.tag_synevel_screen_view, Boolean.TRUE);

        // The dummy takes initial focus so that no cell grabs it on open. gridPanel is inserted at
        // index 1 just after it, which pushes the dummy to index 2.
        final LinearLayout dummyLayout = StyleDrawables.createDummyLayout();
        dummyLayout.requestFocus();
        linearLayout.addView(dummyLayout, 1);


        focusLayout = StyleDrawables.createDummyLayout();
        focusLayout.setFocusable(false);
        linearLayout.addView(focusLayout);


        boolean isSquadString = synevel.isComplete();
        boolean isSquadIndex = synevel.isEmpty();

        int cellNum = synevel.size();
        gridHelper = new FocusNavigator(this, isSquadIndex, true);

        cells = new QuestionView[cellNum];

        LinearLayout gridPanel = new LinearLayout(this.getAppContext());
        gridPanel.setContentDescription("ComplexGridContent");

        gridPanel.setOrientation(LinearLayout.VERTICAL);


        // Zero height with weight 1 makes the grid take whatever vertical space the header and
        // footer leave.
        gridPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        linearLayout.addView(gridPanel, 1);

        initialized = false;


        // Picks one of four builders. When not complete: empty gives layoutColumns and non-empty
        // gives layoutRowsFixedHeight. When complete: empty gives layoutHorizontalScroll and
        // non-empty gives layoutRowsScrollable. bindModel tests the same isEmpty and isComplete
        // flags, so the two must agree.
        if (!isSquadString) {
            if (isSquadIndex) {
                layoutColumns(gridPanel);
            } else {
                layoutRowsFixedHeight(gridPanel);
            }

        } else {
            if (isSquadIndex) {
                layoutHorizontalScroll(gridPanel);
            } else {
                layoutRowsScrollable(gridPanel);
            }
        }
        initialized = true;


        controller.setOkButtonEnabled(synevel.isOkEnabled());
        controller.setFooterbarVisible(synevel.isFooterVisible());

        // Runs last, once every cell exists and the footer state is set.
        onQuestionChanged(synevel);
    }


    @Override
    public boolean isReady() {
        // Stays null until the first cell whose setSelectable(true) returns false. From then on
        // every later cell is made non-selectable.
        Boolean prevReady = null;

        for (Iterator<QuestionView> iter = cellList.iterator(); iter.hasNext(); ) {
            QuestionView v = iter.next();

            boolean enableClicks = true;
            if (prevReady != null && prevReady) {
                enableClicks = false;
            }

            boolean pressed = v.setSelectable(enableClicks);

            if (prevReady == null && !pressed) {
                prevReady = true;
            }
        }

        // True only when every cell accepted selection. Example: with three cells where the second
        // returns false, the first two get true, the third gets false, and the result is false.
        if (prevReady != null) return false;
        return true;
    }

    @Override
    public void bindModel(ScreenSize sz) {


        // bindModel can be called before onResult has built the cells. In that case there is
        // nothing to resize.
        if (cells == null) {
            return;
        }


        // Column widths are recomputed for the new size sz. The layout builders used the
        // constructor's screenSize instead.
        int[] columnWidths = distributeWidths(synevel.getIndices(100), sz);


        for (int c = 0; c < synevel.getGrid().length; c++) {
            TokenBuilder[] children = synevel.getChildren(c);

            int[][] grid = computeCellWidths(children, sz);

            for (int r = 0; r < children.length; r++) {
                MapDataSource[] cellArray = children[r].toArray();

                for (int a = 0; a < cellArray.length; a++) {
                    MapDataSource sd = cellArray[a];
                    int height = -1;

                    // Column mode. The height is -1 (MATCH_PARENT), or -2 (WRAP_CONTENT) when
                    // complete, matching the builders for the two column layouts. The view for
                    // each cell is looked up by its index inside the column.
                    if (synevel.isEmpty()) {
                        if (synevel.isComplete()) {
                            height = -2;
                        }

                        columnLayouts[c].setLayoutParams(new LinearLayout.LayoutParams(columnWidths[c], height));

                        LinearLayout v2 = (LinearLayout) columnLayouts[c].getChildAt(a);

                        if (v2 != null) {
                            if (synevel.isComplete()) {
                                v2.setLayoutParams(new LinearLayout.LayoutParams(v2.getLayoutParams().width, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }

                        }
                        this.cells[sd.getScreenId()].applyLayout(new ScreenSize(columnWidths[c], sz.height));

                    } else {
                        // Row mode. Cells of event type 32 keep MATCH_PARENT height, and the
                        // others wrap content, as layoutRowsFixedHeight does.
                        if (sd.getEventType() != 32) {
                            height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }

                        if (cellViews[c][r][a] != null) {
                            cellViews[c][r][a].setLayoutParams(new LinearLayout.LayoutParams(grid[r][a], height));
                        }

                        if (cellContainers != null) {
                            cellContainers[c][r][a].setLayoutParams(new LinearLayout.LayoutParams(grid[r][a], height));

                        }


                        // The cell gets its share of the width from computeCellWidths and the full
                        // screen height.
                        this.cells[sd.getScreenId()].applyLayout(new ScreenSize(grid[r][a], sz.height));

                    }
                }

            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed, but sends false only when the model has back navigation.
            case KeyEvent.KEYCODE_BACK:
                if (pendingBack)
                    sendBlocking(this, false);
                return true;


            // Consuming tab keeps default focus traversal from moving between cells.
            case KeyEvent.KEYCODE_TAB:
                return true;


            case KeyEvent.KEYCODE_ENTER:
                if (synevel.isOkEnabled()) {
                    sendBlocking(this, true);

                    return true;
                }
                // without OK, enter is treated like any other key

            default:

                // A key that reaches here is returned unconsumed when input is off, or when a
                // cell's text field has focus so it can type the key. Only a key that maps to a
                // non-blank answer the model flags is consumed.
                if (!synevel.isInputEnabled()) {
                    return false;
                }

                for (int a = 0; a < cells.length; a++) {

                    QuestionView v = cells[a];


                    if (v.hasFocusedInput()) {
                        return false;
                    }
                }

                String answerString = AnswerTypes.keyToAnswer(keyCode, event.getUnicodeChar());

                if (StringUtils2.isBlank(answerString)) {
                    return false;
                }

                if (synevel.hasFlag(answerString)) {

                    // Making focusLayout focusable and focusing it pulls focus out of any cell
                    // before the hotkey answer, built from all current cell data, is sent.
                    if (focusLayout != null) {
                        focusLayout.setFocusable(true);
                        focusLayout.requestFocus();
                    }
                    this.sendCheck(new HotkeyEventData(answerString, getData()));

                    return true;
                } else {
                    return false;
                }


        }
    }

    @Override
    public void setEnabled(boolean value) {
        ((HeaderBar) this.header).setSideBarButtonVisibility(value);
    }


    @Override
    public void onShow() {
        // Rebuilds the header bar for the current model. onResult relies on synevel being set
        // before this call.
        ViewStyles.createHeaderBar(this.view, this.synevel, R.id.SynevelScreenHeaderBar, this.settings, this);
        this.header.setScreenTitle(synevel.getTitle());
    }


    @Override
    public void showItem(Sequenced item, EventProcessor playQueue) {

        // Only UpdateBatch items are handled. Other sequenced items are ignored and leave the
        // queue as it is.
        if (item instanceof UpdateBatch) {

            // The cells are copied into an OpenCloseListener array so the batch can reach each
            // one.
            OpenCloseListener[] receivers = new OpenCloseListener[cells.length];
            for (int a = 0; a < receivers.length; a++) {
                receivers[a] = cells[a];
            }
            ((UpdateBatch) item).apply(receivers, this, this);

            // After the batch, the OK state is re-read from the model. The queue is marked idle
            // and advanced, then focus listeners are restored.
            controller.setOkButtonEnabled(synevel.isOkEnabled());
            playQueue.busy = false;
            advanceQueue();
            focusHelper.restoreFocusListeners();
        }


    }


    /**
     * @return A data chunk containing all cells of this screen.
     */
    @Override
    public Object getData() {
        // Slot a holds the event data of the cell whose screen id is a, so the result follows
        // screen-id order and not layout order.
        Object[] data = new Object[this.cells.length];
        for (int a = 0; a < data.length; a++) {
            data[a] = this.cells[a].getEventData();
        }
        return data;
    }

    @Override
    public void onPause2() {
        ViewStyles.styleFooterBar((FooterBar) controller, synevel);

        // The second preview is restyled and redrawn only when the model has back navigation.
        // Otherwise onPause2 only restyles the footer.
        if (pendingBack) {
            controller.showSecondPreview(synevel.getSecondTitle(), (Bitmap) synevel.getValueProvider().getSecondPreviewIcon(false), (Bitmap) synevel.getValueProvider().getSecondPreviewIcon(true));
            ((FooterBar) controller).invalidate();
        }
    }

    @Override
    public void onResume2() {
        ViewStyles.styleFooterBar((FooterBar) controller, synevel);
        controller.showFirstPreview(synevel.getFirstTitle(), (Bitmap) synevel.getValueProvider().getFirstPreviewIcon(false), (Bitmap) synevel.getValueProvider().getFirstPreviewIcon(true));
        ((FooterBar) controller).invalidate();
    }

    @Override
    public void onAction2() {

    }

    @Override
    public void onAction() {


        // Does nothing when OK is disabled. Otherwise it sends true 200 ms later through a Handler
        // on the calling thread's looper.
        if (!synevel.isOkEnabled()) {
            return;
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                sendBlocking(SynevelComplexGridScreen.this, true);
            }

        }, 200);

    }

    @Override
    public void onHide() {
        HeaderBar header = (HeaderBar) this.header;

        header.setMenuData(synevel.getSummary(), synevel.getValueProvider(), synevel.getButtonBar(), synevel.isActionMenuEnabled(), synevel.getMenuFlags());
        header.setActionMenuItemListener(this);
    }


    @Override
    public void onPause() {
        // Calls onAfterLoad on each cell. Like onResume, it requires onResult to have filled every
        // slot.
        for (int a = 0; a < this.cells.length; a++) {
            cells[a].onAfterLoad();


        }


    }


    @Override
    public void onResume() {
        // Throws NullPointerException if any screen-id slot was never filled by the layout
        // builder.
        for (int a = 0; a < this.cells.length; a++) {
            Objects.requireNonNull(cells[a]);
        }


    }

    @Override
    public void sendTimed(Object answer, int index) {

        // Same layout as getData, except slot index takes answer. Example: with three cells and
        // index 1, the result is {cell0 data, answer, cell2 data}.
        Object[] data1 = new Object[cells.length];

        for (int a = 0; a < this.cells.length; a++) {

            if (a == index) {
                data1[a] = answer;
            } else {
                data1[a] = cells[a].getEventData();
            }
        }

        sendBlocking(new EventMessage(data1), true);

    }


    @Override
    public ControllerEvent getDefaultCallback() {
        return this;
    }

    @Override
    public void onPrevious() {
        sendBlocking(this, true);

    }


    /**
     * Each grid entry becomes a vertical column with a fixed width from distributeWidths. Each
     * group in it becomes a weighted WrappingLinearLayout holding either a plain cell layout
     * (single symbol) or a scroll view.
     */
    public final void layoutColumns(LinearLayout commit) {

        commit.setOrientation(LinearLayout.HORIZONTAL);

        int[] columnWidths = distributeWidths(synevel.getIndices(100), screenSize);


        columnLayouts = new LinearLayout[synevel.getGrid().length];


        for (int a = 0; a < columnLayouts.length; a++) {
            LinearLayout columnLayout = new LinearLayout(this.getAppContext());


            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setContentDescription("columnLayoutFixWidth");
            columnLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidths[a], ViewGroup.LayoutParams.MATCH_PARENT));
            columnLayouts[a] = columnLayout;


            TokenBuilder[] group = synevel.getChildren(a);

            for (int b = 0; b < group.length; b++) {


                TokenBuilder expanding = group[b];


                WrappingLinearLayout wrapLayout = new WrappingLinearLayout(this.getAppContext());

                wrapLayout.setOrientation(LinearLayout.VERTICAL);

                // Zero height with the group's weight splits the column height between the groups.
                wrapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, expanding.weight));
                columnLayout.addView(wrapLayout);

                wrapLayout.setWrapEnabled(expanding.finished);


                boolean sub = false;
                View outerView = null;

                if (expanding.isSingleSymbol()) {
                    sub = true;

                    outerView = StyleDrawables.createCellLayout();

                } else {

                    ScrollView scrollView = StyleDrawables.createContentScrollView(synevel);
                    scrollView.setScrollbarFadingEnabled(false);
                    outerView = scrollView;

                }


                // A single-symbol group, or a group with one source, fills its wrapper. Multi-cell
                // scroll groups keep the scroll view's own size.
                if (sub || expanding.toArray().length == 1) {
                    outerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                }

                wrapLayout.addView(outerView);

                outerView.setContentDescription("complexGroupView");

                // Both createCellLayout and createContentScrollView must contain a
                // SynevelScreenContent child, or this cast is applied to a missing view.
                LinearLayout innerLayout = (LinearLayout) outerView.findViewById(R.id.SynevelScreenContent);

                innerLayout.setOrientation(LinearLayout.VERTICAL);
                innerLayout.setContentDescription("complexGroupContent");
                MapDataSource[] children = expanding.toArray();
                for (int c = 0; c < children.length; c++) {
                    MapDataSource sd = children[c];

                    // Every cell in column a is created with that column's width.
                    QuestionView v = navigator.createQuestionView(view, sd, true, callback, callbacks, this, this, new ScreenSize(columnWidths[a], screenSize.height), this, this);


                    if (children.length > 1) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        v.setLayoutParams(layoutParams);
                    }

                    this.cells[sd.getScreenId()] = v;
                    this.cellList.add(v);


                    gridHelper.addGroup(a, sd, v);
                    // The focusable list is cleared before each cell, so it holds only the views
                    // collected for the current ScreenBase source.
                    focusHelper.focusableViews.clear();
                    if (sd instanceof ScreenBase) {
                        focusHelper.collectFocusables(v, (ScreenBase) sd);
                    }

                    LinearLayout innerLayout2 = StyleDrawables.createCellLayout();


                    innerLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, sd.getFlags()));

                    // The weighted params set just above are replaced here. With several sources
                    // each wrapper wraps its content; with one source it gets weight
                    // sd.getFlags().
                    if (children.length > 1) {
                        innerLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        innerLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, sd.getFlags()));
                    }
                    innerLayout.addView(innerLayout2);
                    innerLayout2.setContentDescription("complexGroupCell");


                    android.view.ViewGroup.LayoutParams subLayoutParams = v.getLayoutParams();

                    EdgeInsets padding = sd.getPadding();
                    getAppContext();
                    ViewStyles.applyMargins(subLayoutParams, padding);

                    ViewStyles.setRectBackground(v, sd.isFilled(),sd.getBackgroundColor(), sd.getBackgroundType(), Dimens.cornerRadiusSmall);


                    reportUnsupported(v, sd);

                    innerLayout2.addView(v);

                    v.setContentDescription("questionScreenView");


                    // Runs after the margins were applied to v's earlier params, and replaces them
                    // with weight 1 to fill innerLayout2.
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                }
            }

            commit.addView(columnLayout);
        }
    }

    /**
     * The first pass adds up column spans, with 0 counted as 1, so the total is at least the
     * number of cells.
     */
    public final int[][] computeCellWidths(TokenBuilder[] group, ScreenSize sz) {
        int width = 0;
        for (int b = 0; b < group.length; b++) {
            MapDataSource children[] = group[b].toArray();
            for (int c = 0; c < children.length; c++) {
                MapDataSource sd = children[c];
                int grid = sd.getColumns();
                if (grid == 0) grid++;
                width += grid;
            }
        }
        // The array is sized by the counts over the whole synevel, not just this group, so any
        // group's [b][c] indices always fit.
        int[][] grid = new int[countGroups()][countItems()];
        // Only an empty group leaves width at 0. The guard avoids dividing by zero.
        if (width == 0) {
            width = 1;
        }

        // Pixels per span unit, kept as a float until each cell's share is truncated.
        float pixelsPerColumn = (float) sz.width / (float) (width);

        for (int b = 0; b < group.length; b++) {
            MapDataSource children[] = group[b].toArray();
            for (int c = 0; c < children.length; c++) {
                MapDataSource sd = children[c];

                int grid2 = sd.getColumns();
                if (grid2 == 0) grid2++;

                // A span of 0 counts as 1 here too, matching the total. Example: spans {2,0,1} on
                // 400 px give 200, 100 and 100.
                grid[b][c] = (int) (grid2 * pixelsPerColumn);

            }
        }
        return grid;
    }

    /**
     * Columns sit side by side in one horizontally scrolling view. Each column has a fixed width
     * and wraps its height, and each group becomes an inflated padded cell holding its sources
     * stacked vertically.
     */
    public final void layoutHorizontalScroll(LinearLayout commit) {
        ScrollView scrollView = StyleDrawables.createContentScrollView(synevel);

        scrollView.setContentDescription("complexScreenMainScrollView");

        commit.addView(scrollView);

        LinearLayout scrollViewContent = (LinearLayout) scrollView.findViewById(R.id.SynevelScreenContent);
        scrollViewContent.setOrientation(LinearLayout.HORIZONTAL);
        scrollViewContent.setContentDescription("mainScrollViewContent");

        int[] columnWidths = distributeWidths(synevel.getIndices(100), screenSize);

        columnLayouts = new LinearLayout[synevel.getGrid().length];
        for (int a = 0; a < columnLayouts.length; a++) {
            LinearLayout columnLayout = new LinearLayout(this.getAppContext());
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setContentDescription("columnLayoutFixWidth");
            columnLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidths[a], LinearLayout.LayoutParams.WRAP_CONTENT));
            columnLayouts[a] = columnLayout;


            TokenBuilder[] group = synevel.getChildren(a);

            for (int b = 0; b < group.length; b++) {


                MapDataSource children[] = group[b].toArray();

                LinearLayout innerLayout = (LinearLayout) Logger.inflate(R.layout.synevel_complex_screen_cell_linear_layout_padding, null);

                innerLayout.setContentDescription("complexGroupCell");

                for (int c = 0; c < children.length; c++) {
                    MapDataSource sd = children[c];

                    // All cells in column a share its width. gridHelper is keyed by column index
                    // a, as in layoutColumns.
                    QuestionView v = navigator.createQuestionView(view, sd, true, callback, callbacks, this, this, new ScreenSize(columnWidths[a], screenSize.height), this, this);

                    // Full column width and wrapped height let a column grow as tall as its cells
                    // need inside the scroll view.
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    this.cells[sd.getScreenId()] = v;
                    this.cellList.add(v);

                    gridHelper.addGroup(a, sd, v);
                    focusHelper.focusableViews.clear();
                    if (sd instanceof ScreenBase) {
                        focusHelper.collectFocusables(v, (ScreenBase) sd);
                    }


                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();


                    EdgeInsets padding = sd.getPadding();
                    getAppContext();
                    ViewStyles.applyMargins(layoutParams, padding);


                    ViewStyles.setRectBackground(v, sd.isFilled(),sd.getBackgroundColor(), sd.getBackgroundType(), Dimens.cornerRadiusSmall);


                    reportUnsupported(v, sd);

                    innerLayout.addView(v);

                }


                columnLayout.addView(innerLayout);
            }

            scrollViewContent.addView(columnLayout);


        }
    }




    /**
     * We are displaying multiple rows with weighted heights, some with horizontal scrolling.
     *
     * @param parent VerticalLayout where to add all elements of this Screen
     */
    public final void layoutRowsFixedHeight(LinearLayout parent) {

        parent.setOrientation(LinearLayout.VERTICAL);
        // The weights synevel.getIndices(100) returns are used directly as row layout weights, not
        // as pixels.
        int[] row_heights = synevel.getIndices(100);


        int vertical = synevel.getGrid().length;
        int countGroups = countGroups();

        int countItems = countItems();
        // Both arrays are sized by totals over the whole model, so every [row][group][cell] index
        // fits in any row.
        this.cellViews = new View[vertical][countGroups][countItems];
        this.cellContainers = new LinearLayout[vertical][countGroups][countItems];


        for (int r = 0; r < vertical; r++) {

            WrappingLinearLayout rowLayout = new WrappingLinearLayout(this.getAppContext());

            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setContentDescription("rowLayoutFixHeight");
            int h = row_heights[r];


            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, h));

            TokenBuilder[] group = synevel.getChildren(r);


            // Widths are computed per row, so the cells of row r divide the full screen width.
            int[][] grid = computeCellWidths(group, screenSize);


            for (int c = 0; c < group.length; c++) {

                TokenBuilder expanding = group[c];

                MapDataSource[] s = expanding.toArray();

                boolean isSingle = expanding.isSingleSymbol();

                View content = null;
                if (isSingle) {
                    content = StyleDrawables.createCellLayout();

                } else {

                    ScrollView scrollView = StyleDrawables.createContentScrollView(synevel);
                    scrollView.setScrollbarFadingEnabled(false);
                    content = scrollView;

                }

                int weight = expanding.weight;


                content.setContentDescription("complexGroupView");
                LinearLayout contentView = (LinearLayout) content.findViewById(R.id.SynevelScreenContent);

                contentView.setOrientation(LinearLayout.HORIZONTAL);

                contentView.setContentDescription("scrollContentView");

                // Set once per group on the same row, so the last group's finished value is the
                // one that stays.
                rowLayout.setWrapEnabled(expanding.finished);


                for (int a = 0; a < s.length; a++) {
                    MapDataSource sd = s[a];

                    // Each cell is created with its own width from grid, not the full row width.
                    QuestionView v = navigator.createQuestionView(view, sd, true, callback, callbacks, this, this, new ScreenSize(grid[c][a], screenSize.height), this, this);


                    this.cells[sd.getScreenId()] = v;
                    this.cellList.add(v);
                    gridHelper.addGroup(r, sd, v);
                    focusHelper.focusableViews.clear();
                    if (sd instanceof ScreenBase) {
                        focusHelper.collectFocusables(v, (ScreenBase) sd);
                    }


                    LinearLayout cell = StyleDrawables.createCellLayout();

                    cell.setContentDescription("complexGroupCell");


                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // Event type 32 fills the row height. Every other type wraps. The group
                    // container is resized with each cell, so its last cell decides its height.
                    if (sd.getEventType() == 32) {
                        height = LinearLayout.LayoutParams.MATCH_PARENT;

                    }
                    content.setLayoutParams(new LinearLayout.LayoutParams(0, height, weight));


                    if (isSingle) {

                        // Single-symbol cells are one pixel narrower than their computed width.
                        cell.setLayoutParams(new LinearLayout.LayoutParams(grid[c][a] - 1, height));


                    } else {
                        cell.setLayoutParams(new LinearLayout.LayoutParams(grid[c][a], height));


                    }


                    cellContainers[r][c][a] = cell;


                    android.view.ViewGroup.LayoutParams layoutParams = v.getLayoutParams();


                    EdgeInsets padding = sd.getPadding();
                    getAppContext();
                    ViewStyles.applyMargins(layoutParams, padding);


                    ViewStyles.setRectBackground(v,sd.isFilled(),  sd.getBackgroundColor(), sd.getBackgroundType(), Dimens.cornerRadiusSmall);


                    reportUnsupported(v, sd);

                    cell.addView(v);
                    contentView.addView(cell);


                }


                rowLayout.addView(content);
            }

            parent.addView(rowLayout);
        }
    }


    /**
     * Rows inside one vertical scroll view, every cell with its own fixed width.
     *
     * @param parent VerticalLayout where to add all elements of this Screen
     */
    public final void layoutRowsScrollable(LinearLayout parent) {
        // Rows stack in one vertical scroll view and each wraps its height. Every cell has a fixed
        // width from computeCellWidths, so no row weights apply.
        ScrollView scrollView = StyleDrawables.createContentScrollView(synevel);

        scrollView.setContentDescription("complexScreenMainScrollView");

        parent.addView(scrollView);

        LinearLayout scrollViewContent = (LinearLayout) scrollView.findViewById(R.id.SynevelScreenContent);
        scrollViewContent.setOrientation(LinearLayout.VERTICAL);
        scrollViewContent.setContentDescription("mainScrollViewContent");


        int vertical = synevel.getGrid().length;
        int countGroups = countGroups();

        int countItems = countItems();
        // Only cellViews is allocated here. cellContainers is left as it was, and bindModel checks
        // it for null before use.
        this.cellViews = new View[vertical][countGroups][countItems];


        for (int r = 0; r < vertical; r++) {

            LinearLayout rowLayout = new LinearLayout(this.getAppContext());

            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setContentDescription("rowLayoutFixWidth");
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TokenBuilder[] group = synevel.getChildren(r);


            int[][] grid = computeCellWidths(group, screenSize);


            for (int c = 0; c < group.length; c++) {

                MapDataSource[] s = group[c].toArray();


                for (int a = 0; a < s.length; a++) {
                    MapDataSource sd = s[a];

                    QuestionView v = navigator.createQuestionView(view, sd, true, callback, callbacks, this, this, new ScreenSize(grid[c][a], screenSize.height), this, this);


                    this.cells[sd.getScreenId()] = v;
                    this.cellList.add(v);
                    gridHelper.addGroup(r, sd, v);
                    focusHelper.focusableViews.clear();
                    if (sd instanceof ScreenBase) {
                        focusHelper.collectFocusables(v, (ScreenBase) sd);
                    }


                    LinearLayout cell = (LinearLayout) Logger.inflate(R.layout.synevel_complex_screen_cell_linear_layout_padding, null);

                    cell.setContentDescription("complexGroupCell");
                    cell.setLayoutParams(new LinearLayout.LayoutParams(grid[c][a], LinearLayout.LayoutParams.WRAP_CONTENT));

                    cellViews[r][c][a] = cell;


                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();


                    EdgeInsets padding = sd.getPadding();
                    getAppContext();
                    ViewStyles.applyMargins(layoutParams, padding);


                    ViewStyles.setRectBackground(v, sd.isFilled(), sd.getBackgroundColor(), sd.getBackgroundType(), Dimens.cornerRadiusSmall);


                    reportUnsupported(v, sd);

                    cell.addView(v);
                    rowLayout.addView(cell);
                    // The fixed integers are view tag keys paired with the labels "CellLayout" and
                    // "RowLayout".
                    cell.setTag(1694498816, "CellLayout");
                }
            }

            rowLayout.setTag(1677721600, "RowLayout");
            scrollViewContent.addView(rowLayout);
        }
    }


    /**
     * Total group count over all grid entries. Example: two entries with 2 and 3 groups give 5.
     */
    public final int countGroups() {
        int l = 0;
        for (int a = 0; a < synevel.getGrid().length; a++) {

            TokenBuilder[] group = synevel.getChildren(a);
            l += group.length ;
        }
        return l;
    }

    /**
     * Total number of cells across the synevel. It is used as the innermost array dimension.
     */
    public final int countItems() {
        // Sums the source count of every group in every entry. Example: groups holding 1, 2 and 2
        // sources give 5.
        int l = 0;
        for (int a = 0; a < synevel.getGrid().length; a++) {

            TokenBuilder[] group = synevel.getChildren(a);


            for (int b = 0; b < group.length; b++) {
                TokenBuilder expanding = group[b];

                MapDataSource[] cellChildren = expanding.toArray();

                l += cellChildren.length ;
            }
        }
        return l;
    }

    @Override
    public void onNext() {
        sendBlocking(this, false);

    }


    /**
     * A list of relative widths: divides the screen width by the total weight,
     * multiplies by each weight and takes one pixel off every column.
     */

    public final int[] distributeWidths(int[] weights, ScreenSize sz) {
        int[] col_width = new int[weights.length];
        int total = 0;
        for (int a = 0; a < weights.length; a++) {
            total += weights[a];
        }

        // A zero total weight gives all-zero widths and avoids dividing by zero.
        if (total == 0) {
            return new int[weights.length];
        }

        // Example: weights {1,3} on 400 px give mul 100, so the widths are 99 and 299.
        float mul = (float) sz.width / (total);
        for (int a = 0; a < weights.length; a++) {
            int w = (int) (weights[a] * mul);
            col_width[a] = w - 1;
        }

        return col_width;
    }







}
