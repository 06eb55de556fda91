/*
 * Builds a grouped menu screen from a Binding model, where each ordinary item is a button
 * LinearLayout inflated from synevel_screens_layout_button and each type-9 item is a status view.
 * Item views go into a container through the inherited addItemView and removeItemView helpers.
 * refreshGroups runs with true at construction and in applyLayout, and with false in onOpen.
 * Clicks and selections become ChangeEvent messages sent with sendTimed, while search text changes
 * are queued as AnswerData. Button ids are set to their positions and are what onClick reads back
 * as the item index.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import app.screen.AbstractScreen;
import app.spacer.SpacerView;
import app.ui.listeners.ButtonKeyListener;
import app.ui.listeners.FocusHighlightListener;
import app.ui.listeners.ViewFactory;
import app.ui.selection.ItemListener;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.data.ChangeEvent;
import core.ItemsModel;
import lorvemex.Binding;
import logging.Logger;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import ui.search.SearchBarListener;

public class MenuScreenView2 extends GroupedContainer implements
        VolumeListener, NameListener, TriggerListener, RunListener, ItemListener, View.OnClickListener, SearchBarListener {
    /**
     * The constructor's ItemsModel cast to Binding; a model of another type makes the constructor
     * throw ClassCastException.
     */
    public final Binding model;
    /**
     * Holds the item views and sits after the title text in the content layout.
     */
    public final ViewGroup container;

    public MenuScreenView2(final View previousSynevel, final ItemsModel model, final boolean isActual,
                           final AbstractScreen screen, final Refreshable update,
                           final StartupDelegate startupDelegate, final boolean useSearch,
                           final ScreenSize colors) {
        super(previousSynevel, model, isActual, screen, update, startupDelegate, useSearch, colors);
        this.model = (Binding) model;

        ViewGroup container;
        container = StyleDrawables.createNoFocusLayout(getContext());
        this.container = container;

        ViewGroup contentLayout;
        if (portrait) {
            addAttachmentBar(this.model, this);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            contentLayout = this;
        } else {
            createHeaderBar(this.model);
            addSearchBar(this, this, this.model.hasSearch(), this.model);
            final View layout = StyleDrawables.createSimpleScrollView(this.model);
            // The landscape scroll view takes its scrollbar style from the model settings before
            // it is added to this view.
            ViewStyles.applyScrollbarStyleFromSettings(layout, this.model);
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

        // Read before the item loop and applied only after every item view exists.
        final String searchQuery = this.model.getSearchQuery();

        final int itemCount = this.model.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            addItemView(container, this.model, this.model, i);
        }

        pendingScrollIndex = this.model.getScrollIndex();

        setSearchQuery(searchQuery);
        // Regroups with true once all items are in place; onOpen later regroups with false.
        refreshGroups(this.model, true);
        setContentDescription("MenuScreenView");
    }

    @Override
    public void onOpen() {
        // Regroups with false, unlike the constructor and applyLayout, then updates search bar
        // visibility.
        refreshGroups(model, false);
        updateSearchVisibility(model);
    }

    @Override
    public void onPosition(final int position, final boolean isModifiable) {
        // Removes the view at position through the inherited helper; isModifiable is not used.
        removeItemView(container, position);
    }

    @Override
    public View createItemView(final int position) {
        if (model.getItemType(position) != 9) {
            final LinearLayout itemLayout = (LinearLayout) Logger.inflate(R.layout.synevel_screens_layout_button, null);
            // The id is the model position, which onClick reads back as the item index.
            itemLayout.setId(position);

            // The inflated button gets explicit params: full parent width, content height, and
            // margins set by ViewStyles.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ViewStyles.setLayoutMargins(params);
            itemLayout.setLayoutParams(params);

            itemLayout.setOnKeyListener(new ButtonKeyListener());
            itemLayout.setOnFocusChangeListener(new FocusHighlightListener());
            // Every button is at least Dimens.buttonSize tall, whatever its content.
            itemLayout.setMinimumHeight(Dimens.buttonSize);

            // Bound to the model item before the click listener is attached.
            ViewFactory.bindLayoutButton(itemLayout, model, position);

            itemLayout.setOnClickListener(this);
            return itemLayout;
        }
        else {
            return ViewFactory.createStatusView(getContext(), model, position);
        }
    }

    @Override
    public void refreshItemView(final int index) {
        // Headers and hidden items are not rebound; each only adds its group id to groupIds, so a
        // header and a hidden item of group 2 each call groupIds.add(2).
        if (model.isGroupHeader(index)) {
            groupIds.add(model.getGroupId(index));
        } else if (model.isHiddenItem(index)) {
            groupIds.add(model.getGroupId(index));
        } else {
            // Casts assume the view was built for the same item type: a type other than 9 is cast
            // to LinearLayout, type 9 to SpacerView.
            final View view = childViews.get(index);
            if (model.getItemType(index) != 9) {
                final LinearLayout menuItemView = (LinearLayout) view;
                ViewFactory.bindLayoutButton(menuItemView, model, index);
            } else {
                ((SpacerView) view).bind(model, index);
            }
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

        listener.sendTimed(changeEvent, model.getScreenId());
    }

    @Override
    public void onClick(final View v) {
        // The clicked button's id is used as the item index, so ids must equal positions; onCancel
        // renumbers them.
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
        // Renumbers ids to list order, and gives each ViewGroup item's direct children the same id
        // unless the model marks that position as a group header. With three views where index 1
        // is a header, the ids become 0, 1, 2, and only the children of views 0 and 2 are
        // renumbered.
        int id = 0;
        for (final View view : childViews) {
            view.setId(id);
            if (view instanceof ViewGroup && !model.isGroupHeader(id)) {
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
        // Adds the container's top to the item's own top instead of reading the item's parent; a
        // container at 200 and an item at 48 give 248.
        final int groupTop = container.getTop();
        final int itemTop = view.getTop();
        return groupTop + itemTop;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
        // The new size is stored before regrouping, so the rebuilt groups use it.
        this.screenSize = screenSize;
        refreshGroups(model, true);
    }

    @Override
    public void onVolume(final int position, final boolean isModifiable) {
        // Inserts one item view at position through the inherited helper; isModifiable is not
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
