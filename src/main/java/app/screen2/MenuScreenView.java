/*
 * Shows a menu question as a flowing grid of choice items, with an optional search bar and
 * grouping handled by GroupedContainer. The constructor builds the layout, adds one item view per
 * model entry through addItemView, applies the model's name as the search query and refreshes the
 * groups. Tapping an item reads the view id as the item position and sends a timed change event
 * for that item. onVolume and onPosition add and remove single items, and onCancel renumbers the
 * item ids after such changes.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.R;

import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.focus.events.AnswerData;
import app.spacer.SpacerView;
import app.ui.listeners.ViewFactory;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;
import lorvemex.MenuModel;
import listeners.NameListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import ui.search.SearchBarListener;
import ui.widget.FlowLayout;
import ui.widget.IconTextButton;

public class MenuScreenView extends GroupedContainer implements VolumeListener, NameListener, TriggerListener, RunListener, ChoiceListener, View.OnClickListener, SearchBarListener {

    public final MenuModel model;
    public final FlowLayout contentLayout;

    public MenuScreenView(View argContentView, MapDataSource argModel, boolean dense, AbstractScreen activity, Refreshable argListener, StartupDelegate delegate, boolean tablet, ScreenSize screenSize) {
        super(argContentView, argModel, dense, activity, argListener, delegate, tablet, screenSize);

        model = (MenuModel) argModel;
        contentLayout = new FlowLayout(getContext());

        ViewGroup container;
        if (portrait) {
            addAttachmentBar(model, this);
            container = this;
            // In both orientations the search bar is added to this view itself. In landscape that
            // happens before the scroll view is added, so the bar stays outside the scrolling
            // content.
            addSearchBar(container, this, model.hasSearch(), model);
        } else {
            createHeaderBar(model);
            container = this;
            addSearchBar(container, this, model.hasSearch(), model);
            View scrollView = StyleDrawables.createSimpleScrollView(model);
            addView(scrollView);
            // In landscape, the question text and items go into the scroll view's content view.
            container = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        if (!tablet) {
            // On phones a focusable dummy layout is added ahead of the question text and the
            // items.
            container.addView(StyleDrawables.createFocusableDummyLayout());
        }

        // Question text //
        addQuestionText(model.getQuestionText(), container);
        container.addView(contentLayout);

        // Fill layout //
        String name = model.getName();
        int count = model.getCount();
        for (int n = 0; n < count; n++) {
            addItemView(contentLayout, model, model, n);
        }

        // The model's name is used as the starting search query, and onName updates it later.
        setSearchQuery(name);
        refreshGroups(model, true);

        setContentDescription("MenuScreenView");
    }

    @Override
    public boolean setSelectable(boolean stack) {
        return true;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public View findItemView(int position) {
        return childViews.get(position);
    }

    @Override
    public int getItemTop(View view) throws Exception {
        int menuHeight = contentLayout.getTop();
        int itemHeight = view.getTop();

        return menuHeight + itemHeight;
    }

    @Override
    public void onChoiceSelected(View view, Object arg2) {
        // The item's position is taken from the view id that createItemView sets and onCancel
        // renumbers; the event carries that item's key, value and text and is sent with the form
        // id.
        int position = view.getId();
        currentIndex = position;
        ChangeEvent event = new ChangeEvent(model.getKeyAt(position), model.getValueAt(currentIndex), model.getTextAt(position));
        listener.sendTimed(event, model.getFormId());
    }

    @Override
    public void onOpen() {
        refreshGroups(model, false);
        updateSearchVisibility(model);
    }

    @Override
    public View createItemView(int position) {
        View view;

        // Spacer //
        if (model.getItemType(position) == 9) {
            view = ViewFactory.createStatusView(getContext(), model, position);
        }

        // Item //
        else {
            // The icon is shown for items that are not enabled.
            boolean withIcon = !model.isItemEnabled(position);
            view = ViewFactory.createValueItem(getContext(), model, withIcon, position, this, model.getChart());
            view.setId(position);
        }

        return view;
    }

    @Override
    public void onName(String name) {
        setSearchQuery(name);
    }

    @Override
    public void refreshItemView(final int position) {
        // Only items that are neither skipped nor disabled add their group id, so groupIds
        // reflects the active items.
        if (!model.isSkipped(position) && model.isItemEnabled(position)) {
            groupIds.add(model.getGroupId(position));
        }

        byte type = model.getItemType(position);
        View view = childViews.get(position);

        switch (type) {

            case 9: {
                ((SpacerView) view).bind(model, position);
                break;
            }

            // Type 33 items are left as created; only their margins and padding are reapplied.
            case 33: {
                break;
            }

            default: {
                ViewFactory.bindValueItem((IconTextButton) view, model, position);
                break;
            }
        }

        ViewStyles.applyMarginsToViews(model.getMargins(position), view);
        ViewStyles.applyPaddingToViews(model.getPadding(position), view);
    }

    @Override
    public void onCancel() {
        // Each row and, for non-skipped groups, each direct child gets the row position as its id,
        // so a tap on a child reports the same position as a tap on its row.
        int position = 0;
        for (View view : childViews) {
            view.setId(position);

            if (view instanceof ViewGroup && !model.isSkipped(position)) {
                ViewGroup group = (ViewGroup) view;
                for (int n = 0; n < group.getChildCount(); n++) {
                    group.getChildAt(n).setId(position);
                }
            }

            position++;
        }
    }

    @Override
    public void onRefresh() {
        // nothing
    }

    @Override
    public void onValues(int[] values) {
        // The visibility values are passed straight to GroupedContainer for the current item
        // views.
        applyItemVisibility(childViews, values);
    }

    // Search text changed //
    @Override
    public void onSearchChanged(View argView, String text) {
        // Each change of search text is enqueued as an answer for the whole form rather than for a
        // single item.
        AnswerData event = new AnswerData(model.getFormId(), text);
        listener.enqueue(event);
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int position = view.getId();
        currentIndex = position;
        // Same path as onChoiceSelected: the id is the item position.
        ChangeEvent event = new ChangeEvent(model.getKeyAt(position), model.getValueAt(currentIndex), model.getTextAt(position));
        listener.sendTimed(event, model.getFormId());
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
        this.screenSize = screenSize;
        // A new screen size triggers a full group refresh with the same flag the constructor uses;
        // onOpen uses false.
        refreshGroups(model, true);
    }

    @Override
    public void onPosition(int position, boolean active) {
        // Removes one item from the content layout; onCancel can then renumber the ids of the
        // remaining items.
        removeItemView(contentLayout, position);
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDetached() {
        super.onDetached();
    }

    @Override
    public void onVolume(int index, boolean dialog) {
        // Adds one item view for the item at the given index to the same content layout.
        addItemView(contentLayout, model, model, index);
    }

    @Override
    public void onDispose() {
    }
}
