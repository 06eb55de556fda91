/*
 * Shows a live sync status built from an Item and keeps it open for updates: status text, wait
 * text and indicators can change while it is visible. Indicators are stored by their key byte so
 * that updates can reach one of them directly. showItem passes this screen to any EventHandler,
 * which then calls setStatusText or setWaitText. The footer's action button is hidden, and both
 * Next and the Back key send event 242.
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

import java.util.Enumeration;
import java.util.Hashtable;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.EventHandler;
import app.focus.events.Sequenced;
import app.format.ValueFormatter;
import app.syncindicator.IndicatorView;
import events.Model;
import app.resolver.Scorer;
import app.style.Point2;
import app.sync.SyncIndicatorInfo;
import app.table.Item;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import listeners.StatusListener;
import ui.preview.NavigationListener;

public class SyncStatusScreen extends BaseScreen implements NavigationListener, StatusListener, Scorer {

    public Item item;
    public LinearLayout indicatorLayout;
    public TextView statusText;
    public TextView waitText;
    public FooterBar footerBar;
    /**
     * Keyed by each indicator's key. A duplicate key replaces the earlier map entry, though both
     * views stay in the layout and bindModel then updates only the later one.
     */
    public Hashtable<Byte, IndicatorView> indicators = new Hashtable<>();
    public int[] columnWeights;

    public SyncStatusScreen(AppConfig config, StartupDelegate delegate){
        super(R.layout.sync_screen, config, delegate, null);
    }


    @Override
    public void onResult(Model model) {
        item = (Item) model;
        ViewStyles.createHeaderBar(view, model, R.id.SyncScreenHeaderBar, null, null);
        int width = ClientProxy.getInstance().getDecorSize().width;
        int padding = 2 * (int) ScreenUtils.dpToPx(4);
        columnWeights = item.readSpan(width, padding, this);
        LinearLayout layout = findView(R.id.SyncScreen, LinearLayout.class);
        ViewStyles.applyBackgroundFill(item.getStyle().getShadowColor(), layout, 0);
        findView(R.id.SyncScreenSyncIcon, ImageView.class).setImageBitmap((Bitmap) item.getPayload());
        indicatorLayout = findView(R.id.SyncIndicatorLayout, LinearLayout.class);
        SyncIndicatorInfo[] infos = item.getAttributes();
        for(int i=0; i<infos.length; i++){
            IndicatorView view = new IndicatorView(getAppContext());
            SyncIndicatorInfo info = infos[i];
            view.setData(info.value, info.label, item.getStart(), item.getEnd());
            view.setColumnWeights(columnWeights);
            indicators.put(info.key, view);
            indicatorLayout.addView(view);
        }

        statusText = findView(R.id.SyncScreenSyncStatusTextView, TextView.class);
        statusText.setLines(2);
        statusText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ViewStyles.applyTextStyle(statusText, item.getOriginType());
        // statusText has to be assigned before this call, because setStatusText sizes and fills
        // that view.
        setStatusText(item.getLabel());

        waitText = findView(R.id.SyncScreenSyncWaitTextView, TextView.class);
        Point2 preview = item.getLimitType();
        ViewStyles.applyTextStyleWithGravity(waitText, preview, (byte) 2, preview.color);
        // Both waitText and indicatorLayout have to be set before this call, because setWaitText
        // toggles one against the other.
        setWaitText(item.getFooter());

        footerBar = findView(R.id.SyncScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // The action button is hidden only if the footer contains it.
        View button = footerBar.findViewById(R.id.FooterBarActionButtonLinearLayout);
        if(button != null) button.setVisibility(View.GONE);
        footerBar.showSecondPreview(item.getCaption(), (Bitmap) model.getValueProvider().getStatusFooterIcon(false), (Bitmap)model.getValueProvider().getStatusFooterIcon(true));
        ViewStyles.styleFooterBar(footerBar, item);
    }


    @Override
    public void onNext() {
        send(242);
    }


    @Override
    public void onPrevious() {
    }


    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch(keycode){
            case KeyEvent.KEYCODE_BACK:
                send(242);
                return true;
        }
        return false;
    }


    @Override
    public void setEnabled(boolean enabled) {
    }


    @Override
    public void showItem(Sequenced item, EventProcessor connection) {
        if(item instanceof EventHandler){
            ((EventHandler)item).updateScreen(this);
        }
    }


    @Override
    public int score(String text, Point2 imageSet) {
        return ValueFormatter.measureTextWidth(text, imageSet, getAppContext());
    }


    @Override
    public void bindModel(ScreenSize containerSize) {
        int width = ClientProxy.getInstance().getDecorSize().width;
        int padding = 2 * (int)ScreenUtils.dpToPx(4);
        columnWeights = item.readSpan(width, padding, this);
        for(Enumeration<IndicatorView> elements = indicators.elements(); elements.hasMoreElements();) {
            IndicatorView view = elements.nextElement();
            view.setColumnWeights(columnWeights);
        }
        indicatorLayout.invalidate();
    }


    public void setStatusText(String text) {
        // The width comes from measuring the item's summary in the origin text style, not the
        // given text, so the label keeps one width: if the summary measures 300 px, every status
        // text is laid out 300 px wide within its two lines.
        int width = score(item.getSummary(), item.getOriginType());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        statusText.setLayoutParams(params2);
        statusText.setText(text);
    }


    public void setWaitText(String text) {
        // Wait text and indicators never show together: empty text hides the wait line and shows
        // the indicators, and any other text does the reverse.
        waitText.setVisibility(StringUtils2.isEmpty(text)?View.GONE:View.VISIBLE);
        waitText.setText(text);
        indicatorLayout.setVisibility(StringUtils2.isEmpty(text)?View.VISIBLE:View.GONE);
    }


    @Override
    public void refresh() {
    }
}
