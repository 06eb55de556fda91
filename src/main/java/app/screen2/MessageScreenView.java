/*
 * Shows a read-only list of message texts from a Handle model under the title: one TextView per
 * item, with type-9 items shown as status views. The constructor builds the portrait or landscape
 * frame, adds a vertical LinearLayout for the items and fills it by calling onVolume for each
 * index, so the first build and later inserts follow one path. Child positions in itemLayout are
 * the item indices that onPosition, findItemView and refreshItemView use. No search bar is added
 * and no events are sent.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.questions.ScrollingQuestionView;
import app.screen.AbstractScreen;
import app.spacer.SpacerView;
import app.ui.listeners.ViewFactory;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import core.ItemsModel;
import lorvemex.Handle;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;

public class MessageScreenView extends ScrollingQuestionView implements VolumeListener, TriggerListener, RunListener {
    /**
     * The constructor's ItemsModel cast to Handle; a model of another type makes the constructor
     * throw ClassCastException.
     */
    public final Handle model;
    /**
     * Vertical layout holding the item views in model order; the constructor's local variable of
     * the same name is the parent content layout, not this field.
     */
    public LinearLayout itemLayout;

    public MessageScreenView(final View previousSynevel, final ItemsModel model, final boolean isActual,
                             final AbstractScreen screen, final Refreshable update,
                             final StartupDelegate startupDelegate) {
        super(previousSynevel, model, isActual, screen, update, startupDelegate, false);
        this.model = (Handle) model;

        // This local shadows the field until the field is assigned below, so the title and the new
        // LinearLayout go into the content parent.
        ViewGroup itemLayout;
        if (portrait) {
            addAttachmentBar(this.model, this);
            itemLayout = this;
        } else {
            createHeaderBar(this.model);
            final View layout = StyleDrawables.createSimpleScrollView(this.model);
            addView(layout);
            itemLayout = layout.findViewById(R.id.SynevelScreenContent);
        }

        addQuestionText(this.model.getTitle(), itemLayout);

        this.itemLayout = new LinearLayout(getContext());

        this.itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.addView(this.itemLayout);

        final int itemCount = this.model.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Reuses onVolume, inserting item i at index i, which equals the current child count,
            // so the views end up in model order.
            onVolume(i, true);
        }

        pendingScrollIndex = this.model.getScrollIndex();
        setContentDescription("MessageScreenView");
    }

    @Override
    public void onOpen() {}

    @Override
    public void onPosition(final int position, final boolean isModifiable) {
        // getChildAt gives null past the end, so a position with no child is ignored instead of
        // throwing.
        if (itemLayout.getChildAt(position) != null) {
            itemLayout.removeViewAt(position);
        }
    }

    @Override
    public View findItemView(final int position) {
        // Returns null for a position with no child.
        return itemLayout.getChildAt(position);
    }

    @Override
    public boolean setSelectable(final boolean selectable) {
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public int getItemTop(final View view) throws Exception {
        final int groupTop = ((View) view.getParent()).getTop();
        final int itemTop = view.getTop();
        return groupTop + itemTop;
    }

    @Override
    public void refreshItemView(final int index) {
        // The view is cast by the model's current item type, TextView unless the type is 9, so the
        // type must match the view built for this index.
        final View view = itemLayout.getChildAt(index);
        if (model.getItemType(index) != 9) {
            final TextView messageText = (TextView) view;
            ViewFactory.bindTextView(messageText, model, index);
        } else {
            ((SpacerView) view).bind(model, index);
        }
        ViewStyles.applyMarginsToViews(model.getItemMargins(index), view);
        ViewStyles.applyPaddingToViews(model.getItemPadding(index), view);
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onVolume(final int index, final boolean isModifiable) {
        View view;
        if (model.getItemType(index) != 9) {
            final TextView textView = new TextView(getContext());
            view = textView;

            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setId(index);
            // Fixed Dimens padding is set first, and the model's item padding is applied after the
            // view is inserted.
            view.setPadding(Dimens.sectionGap, Dimens.sectionGapSmall, Dimens.sectionGapLarge, Dimens.sectionGapXLarge);
            ViewFactory.bindTextView(textView, model, index);
        } else {
            view = ViewFactory.createStatusView(getContext(), model, index);
        }

        // Inserted at index, so views after it shift up by one position.
        itemLayout.addView(view, index);
        ViewStyles.applyMarginsToViews(model.getItemMargins(index), view);
        ViewStyles.applyPaddingToViews(model.getItemPadding(index), view);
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
