/*
 * Builds a question screen whose answers are text rows inside one container, then keeps that
 * container in step with the Composite. Rows are added or removed by index as the item list
 * changes, rebound in place on refresh, and renumbered by onCancel afterwards. The constructor
 * lays out the bar, the question text and every row, and only then calls refreshGroups; opening
 * the screen and layout changes call refreshGroups again.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.data.ChangeEvent;
import app.dispatch.StartupDelegate;
import app.focus.events.ScreenValueChangeData;
import app.screen.AbstractScreen;
import app.ui.item.ExpandCallback;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import formdata.MapDataSource;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;
import lorvemex.Composite;
import navigation.PreparedAnswer;

/**
 * Question screen that lists its answers as rows of text (caption and value), in groups that can
 * be expanded and collapsed. Expanding or collapsing a group is sent as a change of the group's
 * answer.
 */
public class MultiTextScreenView extends GroupedContainer implements VolumeListener, TriggerListener, RunListener, ExpandCallback {
    /**
     * The question seen as a Composite; it is also passed as both data arguments to addItemView.
     */
    public final Composite model;
    /**
     * Always this view itself.
     */
    public final MultiTextScreenView controller;
    /**
     * Holds one row per item, in item order, placed after the question text.
     */
    public final ViewGroup container;

    public MultiTextScreenView(View rootView, MapDataSource question, boolean portrait, AbstractScreen listener,
                               Refreshable navigator, StartupDelegate eventSink, boolean searchable, ScreenSize viewport) {
        super(rootView, question, portrait, listener, navigator, eventSink, searchable, viewport);
        // The passed question must be a Composite, or this cast throws a ClassCastException.
        this.model = (Composite) question;
        this.controller = this;
        this.container = StyleDrawables.createNoFocusLayout(getContext());

        ViewGroup contentLayout;
        // Portrait puts bar, text and rows straight into this view; landscape nests them in a
        // scroll view under a header bar, and the content layout is found inside it by its id.
        if (portrait) {
            addAttachmentBar(model, this);
            contentLayout = this;
        } else {
            createHeaderBar(model);
            final View layout = StyleDrawables.createSimpleScrollView(model);
            addView(layout);
            contentLayout = layout.findViewById(R.id.SynevelScreenContent);
        }
        addQuestionText(model.getQuestionText(), contentLayout);
        // Added after the question text so the rows follow it.
        contentLayout.addView(container);

        final int itemCount = model.getItemCount();
        // Every item gets its row before refreshGroups runs, so the refresh sees the full set.
        for (int i = 0; i < itemCount; i++) {
            addItemView(container, model, model, i);
        }
        refreshGroups(model, true);
        setContentDescription("MultiTextScreenView");
    }

    /**
     * The change of the answer to hand to the controller.
     */
    public ScreenValueChangeData createChange(PreparedAnswer answer, ChangeEvent event) {
        // The answer argument is not read; only the model's event type and the event shape the
        // change.
        return createEvent(model.getEventType(), event);
    }

    public void handleChange(ScreenValueChangeData change) {
        // Changes are queued on the screen listener, not applied here.
        listener.enqueue(change);
    }

    @Override
    public View createItemView(int index) {
        final TextView row = new TextView(getContext());
        // The id equals the item index; onCancel restores this after rows are added or removed.
        row.setId(index);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(Dimens.sectionGap, Dimens.sectionGapSmall, Dimens.sectionGapLarge, Dimens.sectionGapSmall);
        bindItemView(row, index);
        return row;
    }

    public final void bindItemView(TextView row, int index) {
        final String caption = model.getItemText(index);
        final PreparedAnswer answer = model.getAnswer(index);
        final String value = answer == null ? null : answer.getReplyText();
        // Shows the caption alone while there is no reply text, else caption, two spaces and
        // reply: caption Qty with reply 3 gives "Qty  3".
        row.setText(value == null || value.length() == 0 ? caption : caption + "  " + value);
    }

    @Override
    public void onPosition(int index, boolean isModifiable) {
        // Removes the row at index; later rows keep their old ids until onCancel renumbers them.
        removeItemView(container, index);
    }

    @Override
    public void onVolume(int index, boolean isModifiable) {
        // Adds a row for the item at index the same way the constructor does.
        addItemView(container, model, model, index);
    }

    @Override
    public void refreshItemView(int index) {
        final View view = childViews.get(index);
        // Only text rows get their text rebound; margins and padding are applied to any row.
        if (view instanceof TextView) {
            bindItemView((TextView) view, index);
        }
        ViewStyles.applyMarginsToViews(model.getMargins(index), view);
        ViewStyles.applyPaddingToViews(model.getPadding(index), view);
    }

    @Override
    public void onCancel() {
        // Ids follow the positions again after items were added or removed.
        for (int id = 0; id < childViews.size(); id++) {
            // Example: after row 1 of rows 0 to 3 is removed, the rows with ids 0, 2 and 3 get 0,
            // 1 and 2.
            childViews.get(id).setId(id);
        }
    }

    @Override
    public View findItemView(int index) {
        return childViews.get(index);
    }

    @Override
    public int getItemTop(View view) {
        // Top of the row within this view: the container's offset plus the row's offset inside it.
        return container.getTop() + view.getTop();
    }

    @Override
    public void onOpen() {
        // Reopening refreshes with false, unlike construction and applyLayout, which pass true.
        refreshGroups(model, false);
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        // Accepts every request, whatever the argument.
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void applyLayout(ScreenSize viewport) {
        // The new viewport is stored first, then the groups are refreshed as at construction.
        this.screenSize = viewport;
        refreshGroups(model, true);
    }

    @Override
    public void onAttached() {
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }
}
