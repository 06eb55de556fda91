/*
 * Single-choice list question. Item views are kept in itemViews in the same order as listLayout's
 * children: onVolume inserts at an index into both, onPosition removes from both, and
 * refreshItemView re-reads one item from the model. A choice callback enqueues a ChangeEvent for
 * the model index held in the view's id, and onCancel renumbers the ids to match current
 * positions. Search edits go to the listener as AnswerData, while onName and onValues update the
 * query and item visibility.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.List;

import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import app.questions.ScrollingQuestionView;
import app.screen.AbstractScreen;
import ui.search.SearchBarListener;
import app.spacer.SpacerView;
import app.style.Point2;
import app.ui.listeners.ViewFactory;
import app.ui.selection.SelectionItemView;
import app.ui.selection.SelectionListLayout;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import lorvemex.Probe;

public class SingleSelectScreen extends ScrollingQuestionView implements VolumeListener, NameListener, TriggerListener, RunListener, SearchBarListener, ChoiceListener {
    /**
     * Index of the last item inserted as selected, starting at 0; on tablets onAttached focuses
     * the child at this index.
     */
    public int selectedIndex = 0;
    public final Probe model;
    /**
     * Parallel to listLayout's children: entry i here is child i there.
     */
    public List<View> itemViews;
    public SelectionListLayout listLayout;

    public SingleSelectScreen(View view, MapDataSource dataSource, boolean portraitMode, AbstractScreen listener, Refreshable navigator, StartupDelegate dispatcher, boolean nested) {
        super(view, dataSource, portraitMode, listener, navigator, dispatcher, nested);
        this.model = (Probe) dataSource;
        this.itemViews = new ArrayList<>();
        ViewGroup content;
        // Portrait puts the attachment bar, the search bar and the content straight into this
        // view. Landscape adds a header and a search bar, then a scroll view whose content area
        // receives the question and the list.
        if (this.portrait) {
            this.addAttachmentBar(this.model, this);
            this.addSearchBar(this, this, this.model.hasSearchBar(), this.model);
            content = this;
        } else {
            this.createHeaderBar(this.model);
            this.addSearchBar(this, this, this.model.hasSearchBar(), this.model);
            View scrollView = StyleDrawables.createSimpleScrollView(this.model);
            this.addView(scrollView);
            content = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        // Only non-tablet layouts get a focusable dummy view ahead of the question text.
        if (!tablet) {
            content.addView(StyleDrawables.createFocusableDummyLayout());
        }

        this.addQuestionText(this.model.getQuestionText(), content);
        this.listLayout = new SelectionListLayout(this.getContext(), this);
        // FOCUS_BEFORE_DESCENDANTS: the list itself takes focus before its items.
        this.listLayout.setDescendantFocusability(131072);
        content.addView(this.listLayout);
        String searchText = this.model.getSearchText();
        int itemCount = this.model.getItemCount();
        // Each model item is built through onVolume and appended in order; the layout is refreshed
        // once, after all items are added.
        if (itemCount > 0) {
            for (int index = 0; index < itemCount; ++index) {
                this.onVolume(index, true);
            }
        }

        if (this.listLayout != null) {
            this.listLayout.refresh();
        }

        // The scroll index and the search query are applied only after every item view exists.
        this.pendingScrollIndex = this.model.getScrollIndex();
        this.setSearchQuery(searchText);
        this.setContentDescription("SingleSelectScreenView");
    }

    @Override
    public void onAttached() {
        // Only without a search bar and only on tablets: focuses the child at selectedIndex if it
        // exists.
        if (!this.model.hasSearchBar()) {
            if (tablet) {
                if (this.listLayout != null && this.listLayout.getChildCount() > 0) {
                    View selectedView = this.listLayout.getChildAt(this.selectedIndex);
                    if (selectedView != null) {
                        selectedView.requestFocus();
                    }
                }
            }

        }
    }

    @Override
    public View findItemView(int index) {
        return this.itemViews.get(index);
    }

    /**
     * Item top measured against the parent's container; for example, a view at top 40 inside a
     * parent at top 200 gives 240.
     */
    @Override
    public int getItemTop(View view) throws Exception {
        View parent = (View) view.getParent();
        return view.getTop() + parent.getTop();
    }

    @Override
    public void onOpen() {
        if (this.listLayout != null) {
            this.listLayout.refresh();
        }

        this.updateSearchVisibility(this.model);
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onDispose() {
    }

    @Override
    public void onName(String searchText) {
        this.setSearchQuery(searchText);
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * Rebinds item index from the model without recreating its view. Spacer views bind directly;
     * selection items update their state, info, text and background. Margins and padding are
     * re-applied for both.
     */
    @Override
    public void refreshItemView(int index) {
        View itemView = this.itemViews.get(index);
        String text = this.model.getItemText(index);
        Bitmap image = this.model.getItemImage(index);
        Point2 style = this.model.getItemStyle(index);
        byte alignment = this.model.getItemAlignment(index);
        boolean selected = this.model.isItemSelected(index);
        String infoText = this.model.getItemInfoText(index);
        byte infoType = this.model.getItemInfoType(index);
        Point2 infoStyle = this.model.getItemInfoStyle(index);
        if (itemView instanceof SpacerView) {
            SpacerView spacerView = (SpacerView) itemView;
            spacerView.bind(this.model, index);
            spacerView.bind(this.model, index);
        } else if (itemView instanceof SelectionItemView) {
            SelectionItemView selectionItemView = (SelectionItemView) itemView;
            selectionItemView.updateState(selected, true, image, style, alignment);
            selectionItemView.updateInfoView(infoText, infoType, infoStyle);
            selectionItemView.getSelectionItemTextView().setText(text);
            boolean hasBackground = this.model.hasItemBackground(index);
            int backgroundColor = this.model.getItemBackgroundColor(index);
            if (hasBackground) {
                selectionItemView.setBackgroundColor(backgroundColor);
            } else {
                selectionItemView.setBackground(null);
            }
        }

        ViewStyles.applyMarginsToViews(this.model.getItemMargins(index), itemView);
        ViewStyles.applyPaddingToViews(this.model.getItemPadding(index), itemView);
    }

    /**
     * The view id is taken as the model index and keys the item key, answer key and text of the
     * event.
     */
    @Override
    public void onChoiceSelected(View view, Object data) {
        if (view instanceof SelectionItemView) {
            int id = ((SelectionItemView) view).getId();
            ChangeEvent changeEvent = new ChangeEvent(this.model.getItemKey(id), this.model.getItemAnswerKey(id), this.model.getItemText(id));
            this.listener.enqueue(this.createEvent(this.model.getItemEventType(id), changeEvent));
        }

    }

    /**
     * Resets each view's id to its current position; for example, after item 2 is removed, the old
     * item 3 gets id 2.
     */
    @Override
    public void onCancel() {
        int size = this.itemViews.size();

        for (int index = 0; index < size; ++index) {
            this.itemViews.get(index).setId(index);
        }

    }

    /**
     * Passes the values array to applyItemVisibility along with the item views.
     */
    @Override
    public void onValues(int[] values) {
        this.applyItemVisibility(this.itemViews, values);
    }

    /**
     * Every search edit is sent to the listener as AnswerData keyed by the screen key.
     */
    @Override
    public void onSearchChanged(View view, String searchText) {
        AnswerData answerData = new AnswerData(this.model.getScreenKey(), searchText);
        this.listener.enqueue(answerData);
    }

    /**
     * Removes the item at index from both itemViews and listLayout, shifting later items down by
     * one; ids are left unchanged here.
     */
    @Override
    public void onPosition(int index, boolean animate) {
        View itemView = this.itemViews.get(index);
        this.itemViews.remove(index);
        this.listLayout.removeView(itemView);
    }

    @Override
    public void onDetached() {
        super.onDetached();
    }

    /**
     * Creates the view for item index and inserts it at that position in both lists. Type 9 items
     * get a status view from ViewFactory. Every other type becomes a focusable SelectionItemView
     * row with info text, item styling, an optional background colour and a minimum height of one
     * button size. A selected item updates selectedIndex, so when several are selected, the last
     * one inserted wins.
     */
    @Override
    public void onVolume(int index, boolean animate) {
        byte itemType = this.model.getItemType(index);
        String infoText = this.model.getItemInfoText(index);
        byte infoType = this.model.getItemInfoType(index);
        Point2 infoStyle = this.model.getItemInfoStyle(index);
        LinearLayout itemView;
        if (itemType != 9) {
            StateListDrawable selector = StyleDrawables.createIconStates(this.getContext(), theme, false);
            SelectionItemView selectionItemView = new SelectionItemView(this.getContext(), 1, index, this.model.getItemText(index), this.model.isItemSelected(index), this.model.getItemImage(index), selector, this.fontStyle.getColor(), true, null, this.tracker, this.model.getItemIconStyle(index), this.model.getItemLayout(index));
            selectionItemView.addInfoView(infoText, infoType, infoStyle);
            selectionItemView.setFocusable(true);
            selectionItemView.setPadding(Dimens.sectionGap, Dimens.sectionGapSmall, Dimens.sectionGapLarge, Dimens.sectionGapXLarge);
            TextView textView = selectionItemView.getSelectionItemTextView();
            Point2 itemStyle = this.model.getItemStyle(index);
            ViewStyles.applyTextStyleWithGravity(textView, itemStyle, this.model.getItemAlignment(index), itemStyle.color);
            boolean hasBackground = this.model.hasItemBackground(index);
            int backgroundColor = this.model.getItemBackgroundColor(index);
            if (hasBackground) {
                selectionItemView.setBackgroundColor(backgroundColor);
            } else {
                selectionItemView.setBackground(null);
            }

            selectionItemView.setMinimumHeight(Dimens.buttonSize);
            if (this.model.isItemSelected(index)) {
                this.selectedIndex = index;
            }
            itemView = selectionItemView;
        } else {
            itemView = ViewFactory.createStatusView(this.getContext(), this.model, index);
        }

        this.itemViews.add(index, itemView);
        this.listLayout.addView(itemView, index);
        ViewStyles.applyMarginsToViews(this.model.getItemMargins(index), itemView);
        ViewStyles.applyPaddingToViews(this.model.getItemPadding(index), itemView);
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }
}
