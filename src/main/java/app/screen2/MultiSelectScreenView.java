/*
 * Shows a multi-select list from a Holder model inside a MultiSelectListView, with a
 * SelectionItemView tile for each ordinary item and a status view for each type-9 item. Item views
 * are kept both in itemViews and as children of multiSelectList at the same index; onVolume
 * inserts into both and onPosition removes from both. Tile clicks arrive through onItemClicked. It
 * queues a ChangeEvent wrapped by createEvent with the item's action, carrying the label when the
 * item is selected and an empty string when not. Search text changes are queued as AnswerData for
 * the screen id.
 */
package app.screen2;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import app.questions.ScrollingQuestionView;
import app.screen.AbstractScreen;
import app.screen.ScreenCallback;
import app.spacer.SpacerView;
import app.style.StyleState;
import app.style.ValueProvider;
import app.style.Point2;
import app.ui.selection.MultiSelectListView;
import app.ui.selection.SelectionItemListener;
import app.ui.selection.SelectionItemView;
import app.ui.listeners.ViewFactory;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.data.ChangeEvent;
import core.ItemsModel;
import lorvemex.Holder;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import ui.search.SearchBarListener;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectScreenView extends ScrollingQuestionView implements
        VolumeListener, NameListener, TriggerListener, RunListener, SearchBarListener, SelectionItemListener {
    /**
     * The constructor's ItemsModel cast to Holder; a model of another type makes the constructor
     * throw ClassCastException.
     */
    public final Holder model;
    /**
     * Item views in model order, matched index for index with the children of multiSelectList.
     */
    public List<View> itemViews = new ArrayList<>();
    /**
     * Parent of every item view; it is added after the title text.
     */
    public MultiSelectListView multiSelectList;

    public MultiSelectScreenView(final View previousSynevel, final ItemsModel model,
                                 final boolean isActual, final AbstractScreen screen,
                                 final Refreshable update, final StartupDelegate startupDelegate,
                                 final boolean useSearch) {
        super(previousSynevel, model, isActual, screen, update, startupDelegate, useSearch);
        this.model = (Holder) model;

        ViewGroup multiSelectContainer;
        if (portrait) {
            addAttachmentBar(this.model, this);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            multiSelectContainer = this;
        } else {
            createHeaderBar(this.model);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            final ScrollView layout = StyleDrawables.createSimpleScrollView(this.model);
            addView(layout);
            multiSelectContainer = layout.findViewById(R.id.SynevelScreenContent);
        }

        // Only on non-tablet screens a focusable dummy layout is added first, ahead of the title
        // and the list.
        if (!tablet) {
            multiSelectContainer.addView(StyleDrawables.createFocusableDummyLayout());
        }

        addQuestionText(this.model.getTitle(), multiSelectContainer);

        multiSelectList = new MultiSelectListView(getContext());
        // the list takes focus before its items
        multiSelectList.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        multiSelectContainer.addView(multiSelectList);

        // Read before the items are built and applied only once every item exists.
        final String searchQuery = this.model.getSearchQuery();

        final int itemCount = this.model.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Each item is created through onVolume at index i, which is the end of both lists at
            // that moment.
            onVolume(i, true);
        }

        pendingScrollIndex = this.model.getScrollIndex();

        setSearchQuery(searchQuery);
        setContentDescription("MultiSelectScreenView");
    }

    @Override
    public void onOpen() {
        updateSearchVisibility(model);
    }

    @Override
    public void onPosition(final int position, final boolean isModifiable) {
        // The view is fetched from itemViews first, removed from the list view by identity and
        // only then removed from itemViews by index, so the lookup still finds it.
        final View itemView = itemViews.get(position);
        multiSelectList.removeView(itemView);
        itemViews.remove(position);
    }

    @Override
    public View findItemView(final int position) {
        return itemViews.get(position);
    }

    @Override
    public boolean setSelectable(final boolean selectable) {
        return true;
    }

    @Override
    public void onCancel() {
        // Renumbers each item view to its itemViews position; unlike the menu screens, child views
        // inside a tile keep their ids. Removing the first of three items gives the remaining two
        // ids 0 and 1.
        int id = 0;
        final int size = itemViews.size();
        while (id < size) {
            itemViews.get(id).setId(id);
            id++;
        }
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onName(final String itemName) {
        setSearchQuery(itemName);
    }

    @Override
    public void onSearchChanged(final View view, final String searchText) {
        final AnswerData changeEvent = new AnswerData(model.getScreenId(), searchText);
        listener.enqueue(changeEvent);
    }

    @Override
    public int getItemTop(final View view) throws Exception {
        final int groupTop = ((View) view.getParent()).getTop();
        final int itemTop = view.getTop();
        return groupTop + itemTop;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onItemClicked(final View baseView, final int index, final boolean selected) {
        // Selecting index 2 labelled "Tea" sends the value "Tea", while deselecting it sends an
        // empty string; the key and item value come from the model either way.
        final String value = selected ? model.getItemLabel(index) : "";
        final ChangeEvent changeEvent = new ChangeEvent(model.getItemKey(index), model.getItemValue(index), value);
        // Wrapped by createEvent with the item's action and queued with enqueue rather than sent
        // at once.
        listener.enqueue(createEvent(model.getItemAction(index), changeEvent));
    }

    @Override
    public void onValues(final int[] positions) {
        applyItemVisibility(itemViews, positions);
    }

    @Override
    public void refreshItemView(final int index) {
        // Reads from the list view's children, not itemViews; both hold the same view at each
        // index as long as every insert and removal goes through onVolume and onPosition.
        final View itemView = multiSelectList.getChildAt(index);
        if (model.getItemType(index) != 9) {
            final SelectionItemView tile = (SelectionItemView) itemView;

            // The icon background is rebuilt from the current selected state, so a change in
            // selection shows on refresh.
            final StateListDrawable iconBackground = StyleDrawables.createSelectableBitmapStates(false, model.getValueProvider(), model.getStyleState(), model.isSelected(index), false);
            tile.compoundButton.setBackground(iconBackground);
            tile.updateState(model.isChecked(index), model.isSelected(index), model.getIcon(index), model.getItemTextStyle(index), model.getGravityType(index));
            tile.getSelectionItemTextView().setText(model.getItemLabel(index));
            tile.updateInfoView(model.getSubText(index), model.getInfoType(index), model.getInfoStyle(index));

            final boolean hasBackground = model.hasBackground(index);
            final int backgroundColor = model.getBackgroundColor(index);

            // Without a model background the tile's background is cleared to null, not left as it
            // was.
            if (hasBackground) {
                tile.setBackgroundColor(backgroundColor);
            } else {
                tile.setBackground(null);
            }

            // Margins and padding are reapplied only to tiles; a type-9 view is rebound without
            // them.
            ViewStyles.applyMarginsToViews(model.getItemMargins(index), itemView);
            ViewStyles.applyPaddingToViews(model.getItemPadding(index), itemView);
        } else {
            ((SpacerView) itemView).bind(model, index);
        }
    }

    @Override
    public void onVolume(final int position, final boolean isModifiable) {
        View itemView;
        if (model.getItemType(position) != 9) {
            final ValueProvider valueProvider = model.getValueProvider();
            final StyleState styleState = model.getStyleState();
            // The tracker inherited from the base view is passed to the tile as its
            // ScreenCallback.
            final ScreenCallback screenCallback = this.tracker;
            final String tag = model.getItemTag(position);
            final boolean isEnabled = model.isItemEnabled(position);

            final StateListDrawable iconBackground = StyleDrawables.createSelectableBitmapStates(false, valueProvider, styleState, model.isSelected(position), false);

            // This screen is passed as the tile's SelectionItemListener, whose onItemClicked
            // handles tile clicks.
            final SelectionItemView selectionTile =
                    new SelectionItemView(getContext(), 2, position, model.getItemLabel(position),
                            model.isChecked(position), model.getIcon(position), iconBackground, styleState.getLevel(), model.isSelected(position),
                            this, screenCallback, tag, isEnabled);

            // The id starts as the model position; onCancel later renumbers it to the itemViews
            // position.
            selectionTile.setId(position);
            selectionTile.addInfoView(model.getSubText(position), model.getInfoType(position), model.getInfoStyle(position));
            // Fixed Dimens padding is set now, and the model's item padding is applied after
            // insertion.
            selectionTile.setPadding(Dimens.sectionGap, Dimens.sectionGapSmall, Dimens.sectionGapLarge, Dimens.sectionGapXLarge);

            final TextView textView = selectionTile.getSelectionItemTextView();
            final Point2 textStyle = model.getItemTextStyle(position);
            // The text takes its colour from the item's own text style.
            ViewStyles.applyTextStyleWithGravity(textView, textStyle, model.getGravityType(position), textStyle.color);

            final boolean hasBackground = model.hasBackground(position);
            final int backgroundColor = model.getBackgroundColor(position);

            if (hasBackground) {
                selectionTile.setBackgroundColor(backgroundColor);
            } else {
                selectionTile.setBackground(null);
            }

            // Every tile is at least Dimens.buttonSize tall.
            selectionTile.setMinimumHeight(Dimens.buttonSize);
            itemView = selectionTile;
        } else {
            itemView = ViewFactory.createStatusView(getContext(), model, position);
        }
        // Inserted into itemViews and multiSelectList at the same position before margins and
        // padding are applied, keeping the two aligned.
        itemViews.add(position, itemView);
        multiSelectList.addView(itemView, position);
        ViewStyles.applyMarginsToViews(model.getItemMargins(position), itemView);
        ViewStyles.applyPaddingToViews(model.getItemPadding(position), itemView);
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onStep() {
        super.onStep();
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {

    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }
}
