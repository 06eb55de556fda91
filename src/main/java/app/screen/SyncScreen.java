/*
 * Shows a finished sync summary built from a Record: a status label and icon, one IndicatorView
 * per indicator entry, an optional block of message lines between two dividers, and a footer.
 * Column weights for all indicators come from record.readSpan, which gets this screen as a Scorer
 * to measure text widths. bindModel recomputes them and hands the same array to every indicator.
 * Going back, or pressing center, space or enter, sends event 240. onResult must run before
 * bindModel or createDivider, since it sets record, indicatorLayout and indicators.
 */
package app.screen;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import java.util.ArrayList;
import java.util.List;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import app.format.ValueFormatter;
import app.syncindicator.IndicatorView;
import events.Model;
import app.resolver.Scorer;
import app.style.Point2;
import app.sync.SyncIndicatorInfo;
import app.sync.SyncMessage;
import app.table.Record;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import ui.preview.NavigationListener;

public class SyncScreen extends BaseScreen implements NavigationListener, Scorer {

    public Record record;
    public LinearLayout indicatorLayout;
    public FooterBar footerBar;
    /**
     * One array shared by all indicators so that their columns line up; it is replaced whenever
     * the span is recomputed.
     */
    public int[] columnWeights;
    /**
     * Kept so bindModel can update every indicator without walking the layout.
     */
    public List<IndicatorView> indicators = new ArrayList<>();

    public SyncScreen(AppConfig config, StartupDelegate delegate){
        super(R.layout.sync_screen, config, delegate, null);
    }

    @Override
    public void onResult(Model model) {
        this.record = (Record) model;
        // The available width is the decor width minus a 4dp margin on each side; the 4dp value is
        // truncated to int before doubling, and bindModel repeats this same formula.
        int width = ClientProxy.getInstance().getDecorSize().width;
        int padding = 2 * (int)ScreenUtils.dpToPx(4);
        columnWeights = record.readSpan(width, padding, this);
        ViewStyles.createHeaderBar(view, model, R.id.SyncScreenHeaderBar, null, null);
        LinearLayout layout = findView(R.id.SyncScreen, LinearLayout.class);
        ViewStyles.applyBackgroundFill(record.getStyle().getShadowColor(), layout, 0);
        LinearLayout mainContent = findView(R.id.SyncScreenMainContent, LinearLayout.class);
        indicatorLayout = findView(R.id.SyncIndicatorLayout, LinearLayout.class);
        // The layout is shared with SyncStatusScreen, and this screen never uses the wait text, so
        // it is hidden.
        findView(R.id.SyncScreenSyncWaitTextView, TextView.class).setVisibility(View.GONE);
        TextView statusView = findView(R.id.SyncScreenSyncStatusTextView, TextView.class);
        // The status label is fixed at two lines, top-centered, and styled from the record's input
        // type and its color.
        statusView.setLines(2);
        statusView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        Point2 inputType = this.record.getInputType();
        ViewStyles.applyTextStyleWithGravity(statusView, inputType, (byte) 2, inputType.color);

        statusView.setText(record.getLabel());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        statusView.setLayoutParams(params);
        findView(R.id.SyncScreenSyncIcon, ImageView.class).setImageBitmap((Bitmap) record.getContent());
        SyncIndicatorInfo[] indicatorInfos = record.getAttributes();
        // Every indicator gets its value and label plus the record's shared start and end, and the
        // shared column weights.
        for(int i=0; i<indicatorInfos.length; i++){
            IndicatorView view = new IndicatorView(getAppContext());
            SyncIndicatorInfo item = indicatorInfos[i];
            view.setData(item.value, item.label, record.getStart(), record.getEnd());
            view.setColumnWeights(columnWeights);
            indicatorLayout.addView(view);
            indicators.add(view);
        }

        // messages
        LinearLayout messagesLayout = findView(R.id.SyncMessagesLayout, LinearLayout.class);
        SyncMessage[] messages = record.getFields();
        // The message block appears only when there are messages, framed by a divider above and
        // below; otherwise the container is hidden.
        if(messages.length > 0) {
            View divider = createDivider();
            messagesLayout.addView(divider);
            for(int i=0; i<messages.length; i++){
                TextView text = new TextView(getAppContext());
                text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                text.setText(messages[i].text);
                text.setGravity(Gravity.CENTER_HORIZONTAL);
                text.setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd, Dimens.listPaddingTop, Dimens.listPaddingBottom);
                // Each message line is styled from the record's output type and centered
                // horizontally.
                Point2 outputType = this.record.getOutputType();
                ViewStyles.applyTextStyleWithGravity(text, outputType, (byte) 2, outputType.color);
                messagesLayout.addView(text);
            }
            View divider2 = createDivider();
            messagesLayout.addView(divider2);
        } else {
            messagesLayout.setVisibility(View.GONE);
        }

        footerBar = findView(R.id.SyncScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // The footer's first preview shows the record caption with the normal and alternate footer
        // icons.
        footerBar.showFirstPreview(this.record.getCaption(), (Bitmap) model.getValueProvider().getFooterIcon(false), (Bitmap) model.getValueProvider().getFooterIcon(true));
        ViewStyles.styleFooterBar(footerBar, this.record);
    }


    /**
     * Builds a hairline in the style's offset color, inset by the toolbar height on both sides; it
     * reads record, so it works only after onResult.
     */
    public final View createDivider(){
        View divider = new View(getAppContext());
        divider.setBackgroundColor(record.getStyle().getOffsetY());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.hairlineWidth);
        params.leftMargin = params.rightMargin = Dimens.toolbarHeight;
        params.topMargin = Dimens.iconPadding;
        params.bottomMargin = Dimens.textPaddingSmall;
        divider.setLayoutParams(params);
        return divider;
    }


    @Override
    public int score(String text, Point2 imageSet) {
        return ValueFormatter.measureTextWidth(text, imageSet, getAppContext());
    }


    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch(keycode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                send(240);
                return true;
        }
        return false;
    }


    @Override
    public void onPrevious() {
        // Going back leaves the same way as the confirm keys.
        send(240);
    }


    @Override
    public void onNext() {
    }


    @Override
    public void setEnabled(boolean enabled) {
    }


    @Override
    public void showItem(Sequenced sequenced, EventProcessor processor) {
    }


    @Override
    public void bindModel(ScreenSize containerSize) {
        int width = ClientProxy.getInstance().getDecorSize().width;
        int padding = 2 * (int)ScreenUtils.dpToPx(4);
        columnWeights = record.readSpan(width,padding, this);
        for(IndicatorView indicatorView : indicators) {
            indicatorView.setColumnWeights(columnWeights);
        }
        indicatorLayout.invalidate();
    }


    @Override
    public void refresh() {
    }
}
