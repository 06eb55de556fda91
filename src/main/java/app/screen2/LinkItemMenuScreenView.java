/*
 * Builds a menu screen whose items are views made by ViewFactory, placed in a container under the
 * title, and turns item clicks and selections into ChangeEvent messages sent through the inherited
 * listener. The constructor casts the ItemsModel to Node and picks a portrait layout or a
 * landscape scroll layout. It creates one item view per model item through the inherited
 * addItemView, then restores the search query and groups. Later model callbacks work through the
 * shared childViews list, the container and the inherited group state: onVolume adds one view,
 * onPosition removes one, refreshItemView rebinds in place and onCancel renumbers ids.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import app.screen.AbstractScreen;
import app.spacer.SpacerView;
import app.style.Point2;
import app.ui.listeners.ViewFactory;
import app.ui.selection.ItemListener;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.data.ChangeEvent;
import core.ItemsModel;
import lorvemex.Node;
import app.format.ValueFormatter;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import ui.search.SearchBarListener;
import app.ui.attachment.AttachmentItemView;

public class LinkItemMenuScreenView extends GroupedContainer implements
        VolumeListener, NameListener, TriggerListener, RunListener, ItemListener, View.OnClickListener, SearchBarListener {
    /**
     * The same object as the constructor's ItemsModel argument, cast to Node; a model of another
     * type makes the constructor throw ClassCastException.
     */
    public final Node model;
    /**
     * Holds the item views; it is added to the content layout after the title text, so items
     * always come below it.
     */
    public final ViewGroup container;

    public LinkItemMenuScreenView(final View previousSynevel, final ItemsModel model,
                                 final boolean isActual, final AbstractScreen screen,
                                 final Refreshable update, final StartupDelegate startupDelegate,
                                 final boolean useSearch, final ScreenSize colors) {
        super(previousSynevel, model, isActual, screen, update, startupDelegate, useSearch, colors);
        this.model = (Node) model;

        ViewGroup container;
        container = StyleDrawables.createNoFocusLayout(getContext());
        this.container = container;

        ViewGroup contentLayout;
        // Portrait puts content straight into this view, while landscape adds a header and a
        // scroll view and puts content into its SynevelScreenContent child.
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

        // Read before the item loop but applied only afterwards, once every item view exists.
        final String searchQuery = this.model.getSearchQuery();

        final int itemCount = this.model.getItemCount();
        // Builds items in model order from 0 to itemCount minus 1; with an itemCount of 0 the
        // container stays empty.
        for (int i = 0; i < itemCount; i++) {
            addItemView(container, this.model, this.model, i);
        }

        pendingScrollIndex = this.model.getScrollIndex();

        setSearchQuery(searchQuery);
        // Passes true here, while onOpen passes false on later openings.
        refreshGroups(this.model, true);
        setContentDescription("LinkItemMenuScreenView");
    }

    @Override
    public void onOpen() {
        // Regroups with false, unlike the constructor's true, then updates the search bar's
        // visibility for the model.
        refreshGroups(model, false);
        updateSearchVisibility(model);
    }

    @Override
    public void onPosition(final int position, final boolean isModifiable) {
        // Removes the item view at position through the inherited helper; isModifiable is not
        // used.
        removeItemView(container, position);
    }

    @Override
    public View createItemView(final int position) {
        // Items of type 9 get a status view from ViewFactory with no click listener or extra
        // styling here; every other type gets a clickable button item styled with the model's
        // per-item margins and padding.
        if (model.getItemType(position) != 9) {
            final AttachmentItemView view = ViewFactory.createButtonItem(getContext(), model, position);
            // Clicks land in onClick, which reads the clicked view's id as the item index.
            view.setOnClickListener(this);
            ViewStyles.applyMarginsToViews(model.getItemMargins(position), view);
            ViewStyles.applyPaddingToViews(model.getItemPadding(position), view);
            return view;
        }
        else {
            return ViewFactory.createStatusView(getContext(), model, position);
        }
    }

    @Override
    public int score(final String query, final Point2 item) {
        return ValueFormatter.measureTextWidth(query, item, getContext());
    }

    @Override
    public void refreshItemView(final int index) {
        // Group headers and hidden items are not rebound; each only adds its group id to the
        // inherited groupIds, so a header and a hidden item of group 3 each call groupIds.add(3).
        if (model.isGroupHeader(index)) {
            groupIds.add(model.getGroupId(index));
        } else if (model.isHiddenItem(index)) {
            groupIds.add(model.getGroupId(index));
        } else {
            // The cast to AttachmentItemView assumes the view at this index was built for an item
            // type other than 9, and a type-9 view is cast to SpacerView, so the model's item type
            // must not change under an existing view.
            final View view = childViews.get(index);
            if (model.getItemType(index) != 9) {
                final AttachmentItemView attachmentItemView = (AttachmentItemView) view;
                ViewFactory.bindButtonView(attachmentItemView, model, index);
            } else {
                ((SpacerView) view).bind(model, index);
            }
            ViewStyles.applyMarginsToViews(model.getItemMargins(index), view);
            ViewStyles.applyPaddingToViews(model.getItemPadding(index), view);
        }
    }

    @Override
    public void onItemSelected(final int index, final Object itemId) {
        // Records the index before building the event; key, value and label all come from the same
        // item because currentIndex equals index here.
        currentIndex = index;

        final ChangeEvent changeEvent = new ChangeEvent(
                model.getItemKey(index),
                model.getItemValue(currentIndex),
                model.getItemLabel(currentIndex));

        // Sent with sendTimed under the model's screen id, while search text changes go through
        // enqueue instead.
        listener.sendTimed(changeEvent, model.getScreenId());
    }

    @Override
    public void onClick(final View v) {
        // The clicked view's id is used as the item index, so ids must equal list positions;
        // onCancel renumbers them to the current list order.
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
        // Renumbers ids to list order: the view at position 0 gets id 0, position 1 gets id 1, and
        // so on, and each direct child of a ViewGroup item gets its parent's id, so an item and
        // its children share one index.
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
        // Each change of search text is queued as an AnswerData for this screen id with enqueue
        // rather than sendTimed.
        final AnswerData changeEvent = new AnswerData(model.getScreenId(), searchText);
        listener.enqueue(changeEvent);
    }

    @Override
    public int getItemTop(final View view) throws Exception {
        // Adds the parent's top to the item's own top; for example a parent at 120 and an item at
        // 40 give 160. A view without a parent throws NullPointerException, and a parent that is
        // not a View throws ClassCastException.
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
        // Inserts one new item view at position through the inherited helper; isModifiable is not
        // used.
        addItemView(container, model, model, position);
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
