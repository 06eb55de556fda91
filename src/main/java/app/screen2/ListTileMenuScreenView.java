/*
 * Builds a menu screen of ListTileView tiles from an ItemsModel cast to Rule, and sends a
 * ChangeEvent when a tile is clicked or selected. Instead of the inherited add and remove helpers
 * it manages childViews and the container directly. The constructor, onVolume and onPosition each
 * insert or remove at the same index in both, so list positions and container child positions stay
 * equal. Nothing here calls refreshGroups; onOpen only invalidates the container and updates
 * search visibility. Each tile's id is its position, which onClick reads as the item index and
 * onCancel rewrites to the current list order.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import app.listtile.ListTileView;
import app.screen.AbstractScreen;
import app.spacer.SpacerView;
import app.style.Point2;
import app.style.StyleState;
import app.ui.listeners.PressableKeyListener;
import app.ui.listeners.ViewFactory;
import app.ui.listeners.ViewFocusListener;
import app.ui.selection.ItemListener;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.data.ChangeEvent;
import core.ItemsModel;
import lorvemex.Rule;
import app.format.ValueFormatter;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import ui.search.SearchBarListener;

public class ListTileMenuScreenView extends GroupedContainer implements
        VolumeListener, NameListener, TriggerListener, RunListener, ItemListener, View.OnClickListener, SearchBarListener {
    /**
     * The constructor's ItemsModel cast to Rule; a model of another type makes the constructor
     * throw ClassCastException.
     */
    public final Rule model;
    /**
     * Parent of every item view, holding them in the same order as childViews.
     */
    public final ViewGroup container;
    public ListTileMenuScreenView(final View previousSynevel, final ItemsModel model,
                                  final boolean isActual, final AbstractScreen screen,
                                  final Refreshable update, final StartupDelegate startupDelegate,
                                  final boolean useSearch, final ScreenSize colors) {
        super(previousSynevel, model, isActual, screen, update, startupDelegate, useSearch, colors);
        this.model = (Rule) model;

        ViewGroup container;
        container = StyleDrawables.createNoFocusLayout(getContext());
        this.container = container;

        ViewGroup contentLayout;
        // Portrait adds content straight into this view, while landscape adds it into the scroll
        // view's SynevelScreenContent.
        if (portrait) {
            addAttachmentBar(this.model, this);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            contentLayout = this;
        } else {
            createHeaderBar(this.model);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            final View layout = StyleDrawables.createSimpleScrollView(this.model);
            addView(layout);
            contentLayout = layout.findViewById(R.id.SynevelScreenContent);
        }

        // Only on non-tablet screens a focusable dummy layout is added first, ahead of the title
        // and the items.
        if (!tablet) {
            contentLayout.addView(StyleDrawables.createFocusableDummyLayout());
        }

        addQuestionText(this.model.getTitle(), contentLayout);
        contentLayout.addView(container);

        // Read before the items are built and applied only once every item view exists.
        final String searchQuery = this.model.getSearchQuery();

        final int itemCount = this.model.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Each view goes into childViews and into the container at the same index i, keeping
            // both in model order; onVolume and onPosition rely on that match to touch the right
            // view.
            final View itemView = createItemView(i);
            childViews.add(i, itemView);
            container.addView(itemView, i);
        }

        pendingScrollIndex = this.model.getScrollIndex();

        setSearchQuery(searchQuery);
        setContentDescription("ListTileMenuScreenView");
    }

    @Override
    public void onOpen() {
        // Only asks for a redraw of the container; the tiles are not rebound here.
        container.invalidate();
        updateSearchVisibility(model);
    }

    @Override
    public void onPosition(final int position, final boolean isModifiable) {
        // The view is taken from childViews before it is removed there, so the same object can
        // then be removed from the container; looking it up after the removal would fetch the next
        // item's view instead.
        final View view = childViews.get(position);
        childViews.remove(position);
        container.removeView(view);
    }
    @Override
    public View createItemView(final int position) {
        // Ordinary items become ListTileView tiles with margins and padding on the tile's content
        // layout, not on the tile itself; type 9 gets a status view with margins and padding on
        // the view.
        if (model.getItemType(position) != 9) {
            final StyleState styleState = model.getStyleState();

            final ListTileView itemView = new ListTileView(getContext());
            // The id is the model position, which onClick reads back as the item index.
            itemView.setId(position);

            // Each tile gets its own new key and focus listener instances.
            itemView.setOnKeyListener(new PressableKeyListener());
            itemView.setOnFocusChangeListener(new ViewFocusListener());

            ViewFactory.bindIconButton(itemView, model, position, styleState);
            itemView.setOnClickListener(this);
            ViewStyles.applyMarginsToViews(model.getItemMargins(position), itemView.getContentLayout());
            ViewStyles.applyPaddingToViews(model.getItemPadding(position), itemView.getContentLayout());


            return itemView;
        } else {
            final SpacerView itemView = ViewFactory.createStatusView(getContext(), model, position);
            ViewStyles.applyMarginsToViews(model.getItemMargins(position), itemView);
            ViewStyles.applyPaddingToViews(model.getItemPadding(position), itemView);
            return itemView;
        }
    }

    @Override
    public int score(final String query, final Point2 item) {
        return ValueFormatter.measureTextWidth(query, item, getContext());
    }

    @Override
    public void refreshItemView(final int index) {
        // Rebinds the existing view in place; a type other than 9 is cast to ListTileView and type
        // 9 to SpacerView, so the model's item type must still match the kind of view stored at
        // this index.
        final View view = childViews.get(index);
        if (model.getItemType(index) != 9) {
            final ListTileView menuItemView = (ListTileView) view;
            // The StyleState is read from the model on every refresh, so a changed style reaches
            // the tile here.
            ViewFactory.bindIconButton(menuItemView, model, index, model.getStyleState());
            ViewStyles.applyMarginsToViews(model.getItemMargins(index), menuItemView.getContentLayout());
            ViewStyles.applyPaddingToViews(model.getItemPadding(index), menuItemView.getContentLayout());
        } else {
            ((SpacerView) view).bind(model, index);
            ViewStyles.applyMarginsToViews(model.getItemMargins(index), view);
            ViewStyles.applyPaddingToViews(model.getItemPadding(index), view);
        }
    }

    @Override
    public void onItemSelected(final int index, final Object itemId) {
        // Records the index first; key, value and label then come from the same item because
        // currentIndex equals index.
        currentIndex = index;

        final ChangeEvent changeEvent = new ChangeEvent(
                model.getItemKey(index),
                model.getItemValue(currentIndex),
                model.getItemLabel(currentIndex));

        // Sent with sendTimed under the model's screen id, while search text changes use enqueue.
        listener.sendTimed(changeEvent, model.getScreenId());
    }

    @Override
    public void onClick(final View v) {
        // The clicked tile's id is taken as the item index; it equals the tile's position when
        // created and is rewritten by onCancel.
        currentIndex = v.getId();

        final ChangeEvent changeEvent = new ChangeEvent(
                model.getItemKey(currentIndex),
                model.getItemValue(currentIndex),
                model.getItemLabel(currentIndex));

        listener.sendTimed(changeEvent, model.getScreenId());
    }

    @Override
    public void onValues(final int[] positions) {
        applyItemVisibility(childViews, positions);
    }

    @Override
    public View findItemView(final int position) {
        return childViews.get(position);
    }

    @Override
    public boolean setSelectable(final boolean selectable) {
        return true;
    }

    @Override
    public void onCancel() {
        // Rewrites ids to list order: position 0 gets id 0, position 1 gets id 1, and so on, and
        // each direct child of a ViewGroup item takes its parent's id; after removing the item at
        // position 1 of three, the former id 2 becomes 1.
        int id = 0;
        for (final View view : childViews) {
            view.setId(id);
            if (view instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setId(id);
                }
            }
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
        // Each change of search text is queued as an AnswerData for this screen id.
        final AnswerData changeEvent = new AnswerData(model.getScreenId(), searchText);
        listener.enqueue(changeEvent);
    }

    @Override
    public int getItemTop(final View view) throws Exception {
        // Adds the parent's top to the item's top; a parent at 120 and an item at 40 give 160. A
        // view with no parent throws NullPointerException.
        final int groupTop = ((View) view.getParent()).getTop();
        final int itemTop = view.getTop();
        return groupTop + itemTop;
    }

    @Override
    public void applyLayout(final ScreenSize screenSize) {

    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onVolume(final int position, final boolean isModifiable) {
        // Creates the view and inserts it at position in both childViews and the container,
        // mirroring onPosition so the two stay aligned; isModifiable is not used.
        final View itemView = createItemView(position);
        childViews.add(position, itemView);
        container.addView(itemView, position);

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
    public boolean hasFocusedInput() {
        return false;
    }
}
