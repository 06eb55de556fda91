/*
 * Builds a list of setting rows from a Block model and opens the matching editor when a row is
 * clicked. onResult goes back, stores the form and calls onFinish, which rebuilds every row:
 * normal items get an OptionItemView with a title and either a check box or a one-line value text,
 * and type-9 items become status views. Row clicks reach onItemSelected through
 * OptionClickListener with a null value. Calls with an Integer value treat it as the item index
 * and the index argument as the chosen option. Every change leaves as an IndexedValue wrapped in
 * an EventMessage sent with code 244, and refreshItem rebinds one row in place.
 */
package app.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.ArrayList;

import app.client.ClientProxy;
import app.core.SplashScreenConfig;
import app.dispatch.AppConfig;
import app.dispatch.EventMessage;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.IndexedValue;
import app.focus.events.ScreenEventListener;
import app.focus.events.Sequenced;
import events.Model;
import app.options.DateOptionDialog;
import app.options.FullWidthDialog;
import app.options.ListOptionDialog;
import app.options.OptionContainer;
import app.options.OptionItemView;
import app.options.OptionListener;
import app.options.SliderOptionDialog;
import app.options.TimeOptionDialog;
import app.push.PushAlarmHelper;
import app.render2.TypedValue2;
import app.spacer.SpacerView;
import app.style.EdgeInsets;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Block;
import app.ui.listeners.ViewFactory;
import app.ui.selection.ItemListener;
import app.ui.selection.SelectionEntry;
import app.ui.selection.SelectionItemView;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import config.AnswerTypes;
import dialog.SelectionDialog;
import listeners.CompositeListener;
import sidebar.ScreenArgs;
import ui.preview.NavigationListener;
import ui.settings.ActionElement;
import ui.settings.ActionItem;
import ui.settings.CheckItem;
import ui.settings.ChoiceItem;
import ui.settings.ConditionalItem;
import ui.settings.SliderElement;

public class OptionScreen extends BaseScreen implements NavigationListener, OptionListener, ItemListener, CompositeListener {

    /**
     * Set only in onResult, so onFinish, onItemSelected and refreshItem all need a result to have
     * arrived first.
     */
    public Block form;
    public ValueProvider imageSet;
    public StyleState colorSet;
    public HeaderBar headerBar;
    public FooterBar footerBar;
    public OptionContainer optionList;
    /**
     * Holds one entry per form item, status views included, so position i always matches item i;
     * refreshItem and the divider check in onFinish depend on this.
     */
    public ArrayList<View> itemViews = new ArrayList<>();
    public LinearLayout contentLayout;
    /**
     * Most recent choice dialog; it is cancelled before any new selection is handled and blocks
     * onNext while it is showing.
     */
    public SelectionDialog dialog;

    public OptionScreen(AppConfig config, StartupDelegate delegate, ScreenArgs args) {
        super(R.layout.option_screen, config, delegate, args);
    }


    @Override
    public void onResult(Model model) {
        // Navigates back before the rebuild, then replaces the whole form with the new model.
        goBack();
        form = (Block) model;
        onFinish();
    }


    /**
     * Runs again on every result, so the containers found or created on the first pass are kept
     * and only their children are rebuilt.
     */
    @Override
    public void onFinish() {
        imageSet = form.getValueProvider();
        colorSet = form.getStyle();
        headerBar = ViewStyles.createHeaderBar(view, form, R.id.OptionScreenHeaderBar, settings, null);
        itemViews.clear();
        // The content layout is looked up once and reused, so its margins, padding and scrollbar
        // style are reapplied to the same view each time.
        if (contentLayout == null) contentLayout = findView(R.id.OptionScreenMainContent, LinearLayout.class);
        ViewStyles.applyMarginsToViews(form.getFirstBlock(), contentLayout);
        ViewStyles.applyPaddingToViews(form.getLastBlock(), contentLayout);
        ViewStyles.applyScrollbarStyleFromSettings(AnswerTypes.findScrollable(contentLayout), form);
        // The option container and the form's initialize call happen only on the first build;
        // later builds reuse the container.
        if(optionList == null){
            Context context = getAppContext();
            form.initialize();
            optionList = new OptionContainer(context, form.getStyle());
            contentLayout.addView(optionList);
        }
        optionList.removeAllViews();
        final int n = form.getCount();
        for(int i=0; i<n; i++){
            // item type 9 is a spacer row
            if(form.getItemType(i) != 9){
                TypedValue2 item = form.getSegment(i);
                Context context = getAppContext();
                OptionItemView view = new OptionItemView(context);
                Point2 textStyle = form.getHeadBlock();
                // Each row gets a button background in the style's mixed highlight color, giving
                // it pressed feedback.
                view.content.setBackground(StyleDrawables.createButtonBackground(0, colorSet.getHighlightColor().getMixedColor(), true));
                // The id is the item index, which is what OptionClickListener hands back to
                // onItemSelected on a click.
                view.setId(i);
                view.title = new TextView(view.getContext());
                view.title.setText(form.getItemLabel(i));
                view.title.setGravity(Gravity.CENTER_VERTICAL);
                view.title.setMaxLines(1);
                view.title.setEllipsize(TextUtils.TruncateAt.END);
                // Check items lay the title and box side by side. Weights 4 and 1 split the width,
                // so a 500 px row gives about 400 px to the title and 100 px to the box holder,
                // before the holder's right margin.
                if(item instanceof CheckItem){
                    LinearLayout row = new LinearLayout(view.getContext());
                    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.setMinimumHeight(Dimens.rowMinHeight);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.0F);
                    view.title.setLayoutParams(titleParams);
                    row.addView(view.title);
                    LinearLayout checkHolder = new LinearLayout(view.getContext());
                    LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    holderParams.rightMargin = Dimens.checkMarginRight;
                    holderParams.gravity = Gravity.CENTER;
                    checkHolder.setLayoutParams(holderParams);
                    CheckItem checkItem = (CheckItem) item;
                    Context checkContext = view.getContext();
                    boolean checked = checkItem.checked;
                    StateListDrawable drawable = StyleDrawables.createSelectableBitmapStates(false, imageSet, colorSet, true, false);
                    // The box starts in the item's current checked state and becomes the row's
                    // value view, so bind can update it later.
                    SelectionItemView checkBox = new SelectionItemView(checkContext, 6, -1, "", checked, null, drawable, 0, true, null, null, "", false);
                    checkHolder.addView(checkBox);
                    row.addView(checkHolder);
                    view.valueView = checkBox;
                    view.content.addView(row);
                } else {
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.title.setLayoutParams(titleParams);
                    LinearLayout row = new LinearLayout(view.getContext());
                    row.setMinimumHeight(Dimens.rowMinHeight);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout column = new LinearLayout(view.getContext());
                    column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    column.setOrientation(LinearLayout.VERTICAL);
                    column.setGravity(Gravity.CENTER_VERTICAL);
                    column.addView(view.title);
                    TextView valueText = new TextView(view.getContext());
                    valueText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.valueView = valueText;
                    valueText.setEllipsize(TextUtils.TruncateAt.END);
                    valueText.setLines(1);
                    column.addView(valueText);
                    row.addView(column);
                    view.content.addView(row);
                }
                // Binding happens only after the row structure exists, because bind writes into
                // the title and value view built above.
                view.bind(item, form, textStyle, i);
                // Every row gets a bottom divider; the divider is hidden again below when the next
                // item is a status view.
                view.divider = new View(view.getContext());
                view.divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dividerHeight));
                view.divider.setBackgroundColor(colorSet.getOffsetY());
                view.addView(view.divider);
                view.setOnClickListener(new OptionClickListener(this));
                view.setMargin(form.getMargins(i));
                view.setPadding(form.getPadding(i));
                // The id is set a second time after bind and the margin and padding calls, so the
                // click index holds even if one of them changed it.
                view.setId(i);
                optionList.items.add(view);
                optionList.addView(view);
                itemViews.add(view);
            } else {
                // Status rows take their margins from spacing types, which getSpacingForType turns
                // into pixels for each edge.
                LinearLayout layout = ViewFactory.createStatusView(getAppContext(), form, i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                EdgeInsets insets = form.getMargins(i);
                params.leftMargin = ViewStyles.getSpacingForType(insets.left);
                params.topMargin = ViewStyles.getSpacingForType(insets.top);
                params.rightMargin = ViewStyles.getSpacingForType(insets.right);
                params.bottomMargin = ViewStyles.getSpacingForType(insets.bottom);
                EdgeInsets padding = form.getPadding(i);
                ViewStyles.applyPaddingToViews(padding, layout);
                optionList.items.add(layout);
                // spacerCount only grows for entries that are not option rows.
                if(!(layout instanceof OptionItemView)){
                    optionList.spacerCount++;
                }
                optionList.addView(layout);
                itemViews.add(layout);
                // When a status view directly follows an option row, that row's divider is removed
                // so no line sits right above the status view.
                if(i > 0 && itemViews.get(i - 1) instanceof OptionItemView){
                    OptionItemView view = (OptionItemView) itemViews.get(i - 1);
                    view.divider.setVisibility(View.GONE);
                }
            }
        }
        if(footerBar == null){
            footerBar = findView(R.id.OptionScreenFooterBar, FooterBar.class);
        }
        // The footer is found once and reused; its back button stays enabled and its second
        // preview shows the form caption with the option footer icons.
        footerBar.setNavigationListener(this);
        footerBar.showSecondPreview(form.getCaption(), (Bitmap) imageSet.getOptionFooterIcon(false), (Bitmap) imageSet.getOptionFooterIcon(true));
        footerBar.setBackButtonEnabled(true);
        ViewStyles.styleFooterBar(footerBar, form);

        // a single item of type 18 is opened right away
        if(n == 1 && form.getSegment(0).type == 18){
            onItemSelected(0, null);
        }
    }


    @Override
    public void onOpen() {
        // Only forces a redraw of the content; the rows themselves are not rebuilt here.
        contentLayout.invalidate();
    }


    @Override
    public void onItemSelected(int index, Object value) {
        // Cancelling first means that at most one choice dialog is open, even when a row is
        // clicked while a result is coming in.
        if(dialog != null) dialog.cancel();
        // A null value means the call came from a row click, and index is the clicked item's
        // position.
        if(value == null){
            final TypedValue2 item = form.getSegment(index);
            if(item instanceof CheckItem){
                CheckItem checkItem = (CheckItem) item;
                // side navigation toggle
                if(item.type == 13) {
                    // The new state is the inverse of the stored one; the item's checked field is
                    // not changed here.
                    boolean enabled = !((CheckItem) item).checked;
                    ScreenManager screenManager = (ScreenManager) settings;
                    // Side navigation state is only changed in layout mode 2, and views are only
                    // resized on a landscape tablet.
                    if (screenManager.layoutMode == 2) {
                        screenManager.sideNavAvailable = enabled;
                        ScreenManager.sideNavVisible = enabled;
                        BaseScreen currentPage = screenManager.currentPage;
                        if(currentPage != null){
                            // The current page is enabled only when side navigation is switched
                            // off on a landscape tablet, so switching it on always passes false.
                            currentPage.setEnabled(!enabled && screenManager.isLandscapeTablet());
                        }
                        if (screenManager.isLandscapeTablet()) {
                            screenManager.setSideNavViewVisibility(ScreenManager.sideNavVisible && enabled);
                            screenManager.updateContentSizes(ScreenManager.sideNavVisible && enabled);
                        }
                    }
                }
                // Every check item, the side navigation toggle included, reports its inverted
                // value under its own type.
                IndexedValue event = new IndexedValue(item.type, !checkItem.checked);
                sendWith(244, new EventMessage(event));
            } else if(item instanceof ChoiceItem){
                // One entry per display value is built, and only the one at selectedIndex is
                // marked. With values {A, B, C} and selectedIndex 1, only B is marked; -1 marks
                // none. Each entry also carries the item index.
                ArrayList<SelectionEntry> choices = new ArrayList<>();
                // The dialog title is the item's data, which must be a String for this cast.
                String title = (String) item.data;
                ChoiceItem choiceItem = (ChoiceItem) item;
                String[] values = choiceItem.displayValues;
                final int n = values.length;
                for(int i=0; i<n; i++){
                    int selected = choiceItem.selectedIndex;
                    choices.add(new SelectionEntry(i, values[i], null, null, null, index, null, form.getOrigin(), (byte)0, selected != -1 && i == selected, null));
                }
                // Kept in the field so a later selection can cancel it and onNext can see that it
                // is open.
                dialog = new SelectionDialog(title, (byte) 0, choices, this, form);
                dialog.show();
            } else if(item instanceof ActionItem){
                // The other editable kinds each open their own full-width dialog, with this screen
                // as its listener and the form for styling.
                FullWidthDialog actionDialog = new ListOptionDialog((ActionItem)item, this, form);
                showFullWidthDialog(actionDialog);
            } else if(item instanceof SliderElement){
                FullWidthDialog timeDialog = new SliderOptionDialog((SliderElement)item, this, form);
                showFullWidthDialog(timeDialog);
            } else if(item instanceof ActionElement){
                FullWidthDialog timeDialog = new DateOptionDialog((ActionElement)item, this, form);
                showFullWidthDialog(timeDialog);
            } else if(item instanceof ConditionalItem){
                FullWidthDialog timeDialog = new TimeOptionDialog((ConditionalItem)item, this, form);
                showFullWidthDialog(timeDialog);
            }
        } else if(value instanceof Integer){
            // Here value is the index of the item that was edited, and index is the position
            // chosen inside its possibleValues.
            int itemIndex = (int) value;
            TypedValue2 item = form.getSegment(itemIndex);
            if(item instanceof ChoiceItem){
                ChoiceItem choiceItem = (ChoiceItem) item;
                // scale setting, stored as a percentage
                if(choiceItem.type == 29){
                    // The cast to double avoids integer division: a chosen value of 150 sets the
                    // scale to 1.5, not 1.
                    SplashScreenConfig.scale = (double) ((Integer)choiceItem.possibleValues[index]) / 100;
                }
                IndexedValue event = new IndexedValue(item.type, choiceItem.possibleValues[index]);
                sendWith(244, new EventMessage(event));
                // On a single-item type-18 form, a choice is followed 400 ms later by event 240.
                // The Handler binds to the calling thread's Looper, so this branch has to run on a
                // thread that has one.
                if(form.getCount() == 1 && item.type == 18){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send(240);
                        }
                    }, 400);
                }
            }
        }
    }


    /**
     * The width is the display's smaller side, so the dialog keeps the same width in both
     * orientations: 1080 px on a 1080 x 1920 screen.
     */
    public final void showFullWidthDialog(FullWidthDialog dialog){
        int width = ClientProxy.getInstance().getSmallerDisplaySide();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }


    @Override
    public void showItem(Sequenced item, EventProcessor connection) {
        if(item instanceof ScreenEventListener) {
            ((ScreenEventListener)item).onScreenEvent(this);
        }
    }


    public void runElementAction(final TypedValue2 element){
        element.toString();
        // The event is built and sent on a new background thread, so the caller returns at once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                IndexedValue event = null;
                if(element instanceof ActionElement){
                    // also clear the stored push settings
                    if(element.type == 10){
                        PushAlarmHelper.savePushConfig(getAppContext(), 0, "", 0, 0, 0);
                        PushAlarmHelper.cancelAlarm(getAppContext());
                    }
                    // These elements send no value, only their type. An element of any other kind
                    // still sends a message, wrapping a null event.
                    event = new IndexedValue(element.type, null);
                } else if(element instanceof ConditionalItem){
                    ConditionalItem item = (ConditionalItem) element;
                    event = new IndexedValue(item.type, item.condition);
                } else if(element instanceof ui.settings.ActionItem){
                    ui.settings.ActionItem item = (ui.settings.ActionItem) element;
                    event = new IndexedValue(item.type, item.extra);
                } else if(element instanceof SliderElement){
                    SliderElement item = (SliderElement) element;
                    event = new IndexedValue(item.type, item.value);
                }
                sendWith(244, new EventMessage(event));
            }
        });
        thread.start();
    }


    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public void onPrevious() {
    }

    @Override
    public void onNext() {
        // Next is ignored while a choice dialog is open; otherwise 241 is sent with no message.
        if(dialog != null && dialog.isShowing()) return;
        sendWith(241, null);
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Only the header's sidebar button is affected, and headerBar exists only after onFinish
        // has run.
        headerBar.setSideBarButtonVisibility(enabled);
    }


    @Override
    public void bindModel(ScreenSize containerSize) {
    }


    @Override
    public void refresh() {
    }


    @Override
    public void onClose() {
    }


    /**
     * Rebinds one row in place after its item changed. It does nothing before the first build.
     */
    public void refreshItem(int index){
        if(optionList == null) return;
        if(form.getItemType(index) != 9) {
            // Works because itemViews holds exactly one view per form item in the same order.
            OptionItemView view = (OptionItemView) itemViews.get(index);
            TypedValue2 item = form.getSegment(index);
            view.bind(item, form, form.getHeadBlock(), index);
        } else {
            // Spacer rows are read from the container's items list and must be SpacerView
            // instances for this cast.
            SpacerView view = (SpacerView) optionList.items.get(index);
            view.bind(form, index);
        }
    }
}
