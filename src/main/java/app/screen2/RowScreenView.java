/*
 * Lays out form items as tiles in a TileLayout, one list item view per item, each sized by a
 * computed column width. Construction registers a TileScreenLayoutListener, and later layout or
 * configuration changes register a TileScreenRefreshListener on the view tree observer. buildRows
 * passes m_ColumnWidth to every tile and to the container, so computeColumnWidth must run first
 * for the tiles to get a real width. rowViews mirrors the items by index so refreshItemView can
 * rebind a single tile. Cancel, position and volume callbacks only mark the rows stale, and the
 * rebuild happens on the next onOpen.
 */
package app.screen2;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.listitem.BitmapListItemView;
import app.listitem.ChartListItemView;
import app.listitem.DetailListItemView;
import app.listitem.ListItemView;
import app.listitem.ThumbnailListItemView;
import app.listitem.TileLayout;
import app.listitem.TrendListItemView;
import app.listitem.ValueListItemView;
import app.questions.ScrollingQuestionView;
import app.screen.AbstractScreen;
import app.screen.ScreenManager;
import app.style.EdgeInsets;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui3.Refreshable;
import lorvemex.Sink;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import app.data.ChangeEvent;
import formdata.MapDataSource;

import java.util.ArrayList;
import java.util.List;

public class RowScreenView extends ScrollingQuestionView implements VolumeListener,
        TriggerListener, RunListener, View.OnClickListener {

    public Sink m_FormItemMap;
    /**
     * Set by the cancel, position and volume callbacks. While it is true, refreshItemView does
     * nothing; the next onOpen rebuilds every row and clears it.
     */
    public boolean m_NeedsRebuild;

    /**
     * Holds the views of the last buildRows pass, whose bitmaps recycleRowViews releases.
     */
    public List<View> rowViews = new ArrayList<View>();

    public int m_ColumnWidth;
    public boolean m_MultiSelect=false;

    public TileLayout m_RowContainer;
    public ScreenSize m_ScreenData;



    public RowScreenView(View header, MapDataSource data, boolean isPortraitNoHeader,
                         AbstractScreen screen, Refreshable listener, StartupDelegate sd,
                         ScreenSize screenData) {

        super(header, data, isPortraitNoHeader, screen, listener, sd, false);

        // The layout listener receives the data source and screen size; the constructor itself
        // stores neither m_FormItemMap nor m_ScreenData.
        ViewTreeObserver vto1 = this.getViewTreeObserver();

        vto1.addOnGlobalLayoutListener(
                new TileScreenLayoutListener(this, data, screenData));

    }

    /**
     * Returns the width left for tiles inside the nearest ancestor tagged as a row layout. That is
     * the ancestor's measured width minus its left and right padding, the horizontal margins of
     * each of its ViewGroup children, and this view's own margins. Example: 1080 measured, 16+16
     * padding, two children with 8+8 margins and own margins of 8+8 gives 1080-32-32-16 = 1000.
     * With no such ancestor, or if the walk throws, it falls back to this view's measured width.
     */
    private int getRowLayoutWidth ()   {

        View parent = null;
        try{
            parent = (View) this.getParent();
            while (parent !=null)   {
                Object obj = parent.getTag(1677721600);
                if (obj != null)  {
                    // The tag must be a String equal to "RowLayout"; any other tag is passed over
                    // and the walk continues upward.
                    if ( obj.getClass().equals("RowLayout".getClass() )) {
                        if (obj.equals("RowLayout")) {
                            break;
                        }
                    }
                }
                parent = (View)parent.getParent();
            }
        }   catch (Exception e) {
            Log.e("LOG_TAG", "Exception: "+ Log.getStackTraceString(e));
            parent = null;
        }

        if (parent == null || !(parent instanceof ViewGroup))    {
            return this.getMeasuredWidth();
        }
        ViewGroup parentLayout =(ViewGroup) parent;

        int childMargin = 0;
        int childPadding = parentLayout.getPaddingLeft() + parentLayout.getPaddingRight() ;

        int count = parentLayout.getChildCount();

        for ( int index=0; index<count ; index++)   {

            if((parentLayout.getChildAt(index) instanceof ViewGroup))   {
                ViewGroup childViewGroup = (ViewGroup) (parentLayout.getChildAt(index));
                ViewGroup.LayoutParams childLayoutParam = childViewGroup.getLayoutParams();
                if (childLayoutParam == null || !(childLayoutParam instanceof MarginLayoutParams)) continue;
                MarginLayoutParams castedParams = (MarginLayoutParams) childLayoutParam;
                childMargin += castedParams.leftMargin + castedParams.rightMargin;
            }
        }

        MarginLayoutParams ownLayoutParam = ((MarginLayoutParams)this.getLayoutParams());
        if (ownLayoutParam != null)
            childMargin += ownLayoutParam.leftMargin + ownLayoutParam.rightMargin;

        return parentLayout.getMeasuredWidth() - childPadding - childMargin;
    }

    @Override
    public void applyLayout(ScreenSize screenData) {
        m_ScreenData = screenData;
        ViewTreeObserver vto1 = this.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new TileScreenRefreshListener(this));
    }


    @Override
    public View findItemView(int position) {
        return m_RowContainer.getChildAt(position);
    }


    /**
     * Adds the parent's top to the item's top, giving the item's offset within its grandparent. An
     * item with no parent throws, which surfaces through the declared Exception.
     */
    @Override
    public int getItemTop(View fiv) throws Exception{

        View fivp = (View) fiv.getParent();
        int fivpTop = fivp.getTop();
        return fiv.getTop() + fivpTop;

    }


    @Override
    public void onOpen() {

        // The flag is cleared whether or not a rebuild ran, so any number of stale signals causes
        // one rebuild.
        if (m_NeedsRebuild) {
            buildRows();
        }
        m_NeedsRebuild = false;
    }


    /**
     * Recycles every non-null, not yet recycled bitmap held by the row views, then empties their
     * lists and rowViews. Those bitmaps must not be drawn afterwards, since drawing a recycled
     * Bitmap throws.
     */
    public final void recycleRowViews() {
        for (int i =0; i<this.rowViews.size(); i++) {
            View view = this.rowViews.get(i);
            if (view instanceof ListItemView) {
                ListItemView lv = (ListItemView) view;
                for (int b=0; b<lv.bitmaps.size(); b++) {
                    Bitmap bitmap = lv.bitmaps.get(b);
                    if (bitmap!=null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                lv.bitmaps.clear();
            }
        }
        this.rowViews.clear();
    }




    /**
     * Picks the tile width and needs m_ScreenData and m_FormItemMap set. When the client state is
     * 2, the row layout width is divided by 2, or by 3 on a landscape display without side
     * navigation: 1200 in landscape gives 400. Otherwise m_ScreenData.width less the spacing of
     * left and right padding and margin is kept in portrait. It is halved on displays at least
     * twice as wide as tall, and cut to two thirds on other landscape displays: 900 on a 1600x900
     * display (ratio 1.78) gives 600.
     */
    public final void computeColumnWidth() {

        int rowLayoutWidth = this.getRowLayoutWidth();
        int columnWidth = 0;
        int rowWidth = this.m_ScreenData.width;

        EdgeInsets padding = m_FormItemMap.getPadding();

        EdgeInsets margin = m_FormItemMap.getMargin();

        int orientation = ScreenUtils.ORIENTATION_UNDEFINED;
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = ClientProxy.getInstance().host;
        // Without a host activity the metrics stay at zero, so 0 >= 0 takes the landscape
        // branches. Below, 0/0 gives NaN, which fails the >= 2 test and selects two thirds.
        if (activity!=null) activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int paddingWidth = ViewStyles.getSpacingForType(padding.left)+ViewStyles.getSpacingForType(padding.right);
        int marginWidth = ViewStyles.getSpacingForType(margin.left)+ ViewStyles.getSpacingForType(margin.right);
        columnWidth = rowWidth - (marginWidth + paddingWidth);

        if (ClientProxy.getInstance().state==2) {
            float d = 2;
            if (metrics.widthPixels>=metrics.heightPixels){
                d = 3;
                if (ScreenManager.sideNavVisible) d = 2;
            }
            columnWidth = (int) (rowLayoutWidth/d);

        } else  {
            if (metrics.widthPixels >= metrics.heightPixels) {
                final float aspectRatio = metrics.widthPixels / (float) metrics.heightPixels;
                if (aspectRatio>=2) {
                    columnWidth = (int) ((columnWidth)/2.0f);
                } else {
                    columnWidth = (int) ((columnWidth/3.0f)*2.0f);
                }
            }

        }

        m_ColumnWidth = columnWidth;

    }


    //// build rows
    public final void buildRows() {


        // Old tiles release their bitmaps and leave the container before new ones are made, so no
        // tile from an earlier pass stays attached.
        recycleRowViews(); m_RowContainer.removeAllViews();

        ListItemView listItemView = null;

        int count = m_FormItemMap.getItemCount();
        for(int i=0; i<count; i++) {

            listItemView = null;
            // Item types outside 101 to 106 create no view and are not added to the container.
            switch(m_FormItemMap.getItemType(i)) {
                case 101:
                    listItemView = new ChartListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
                case 102:
                    listItemView = new BitmapListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
                case 103:
                    listItemView = new ThumbnailListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
                case 104:
                    listItemView = new TrendListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
                case 105:
                    listItemView = new DetailListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
                case 106:
                    listItemView = new ValueListItemView(this.m_FormItemMap, i, this.m_ColumnWidth, this);
                    break;
            }
            byte contentGravity = this.m_FormItemMap.getAlignment(i);
            byte layoutMode = this.m_FormItemMap.getLayoutMode(i);
            boolean isEnabled = this.m_FormItemMap.isEnabledItem(i);
            boolean isVisible = this.m_FormItemMap.isVisibleItem(i);


            if (listItemView != null) {
                this.m_RowContainer.addChild(listItemView, isVisible, isEnabled, contentGravity, layoutMode);
            }
            // rowViews keeps one entry per item (null for skipped types), so it is indexed by item.
            this.rowViews.add(listItemView);
        }

        // The container is attached only after all tiles are added, with the same column width the
        // tiles were built with.
        m_RowContainer.attach(m_ColumnWidth, this);
    }





    ///// listeners

    @Override
    public void onCancel() {
        m_NeedsRebuild = true;
    }

    @Override
    public void onPosition(int position, boolean interactive) {
        m_NeedsRebuild = true;
    }

    @Override
    public void onVolume(int volume, boolean interactive) {
        m_NeedsRebuild = true;
    }

    @Override
    public void refreshItemView(int position) {

        // A pending rebuild means rowViews may not match the current items, so nothing is rebound
        // until onOpen rebuilds.
        boolean ignore = m_NeedsRebuild; // previous row views are stale

        if (!ignore) {

            // The lookup relies on buildRows storing one entry per item position; a null entry for
            // a skipped type falls through the instanceof check below.
            View view = this.rowViews.get(position);
            Sink data = this.m_FormItemMap;
            int width = m_ColumnWidth;

            if (view!= null && view instanceof  ListItemView ) {
                ListItemView lv = (ListItemView) view;
                lv.bind(data, position, width);
            }
        }
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean setSelectable(boolean allow) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onClick(View view) {
        // Tiles carry their item index in the R.id.tag_view_index tag; clicks on views without
        // that tag are ignored.
        if (view!= null && view.getTag(R.id.tag_view_index)!=null) {

            int index = (int) view.getTag(R.id.tag_view_index);

            ChangeEvent fieldEvent =
                    new ChangeEvent(this.m_FormItemMap.getFieldId(index),
                            this.m_FormItemMap.getFieldName(index),
                            this.m_FormItemMap.getFieldValue(index));

            // In multi-select mode the field change is sent timed with the form id. Otherwise it
            // is wrapped in an event of the item's own event type and enqueued.
            if(m_MultiSelect) {
                listener.sendTimed(fieldEvent, this.m_FormItemMap.getFormId());
            } else {
                listener.enqueue(createEvent(this.m_FormItemMap.getEventType(index),fieldEvent));
            }

        }
    }


    ////// lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewTreeObserver vto1 = this.getViewTreeObserver();
        // Each configuration change adds another TileScreenRefreshListener, as applyLayout does,
        // so the refresh work runs after the next global layout.
        vto1.addOnGlobalLayoutListener(new TileScreenRefreshListener(this));
    }


    @Override
    public void onRefresh() {
        // Rebuilds at once rather than waiting for onOpen. The recycle inside buildRows then finds
        // rowViews already empty.
        super.onRefresh();
        recycleRowViews();
        buildRows();
    }

}
