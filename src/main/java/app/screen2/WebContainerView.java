/*
 * Question view that hosts a Cordova web view: openExternal reads the Cordova config, builds the
 * engine with a zoom-aware web view client and a progress-aware chrome client, turns on zoom,
 * JavaScript and file access, and posts the page load. The chrome client closes the loading dialog
 * at full progress, onCancel handles a cancelled load, and dismissDialog tears down the plugins
 * and engine while marking the view destroyed so a pending load is skipped. scrollHandler serves
 * the web view client's delayed scroll requests. onMeasure compares window heights to detect the
 * soft keyboard, collapsing the footer bar and changing the window's input mode while it is open
 * and undoing both when it closes.
 */
package app.screen2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.client.ClientProxy;
import formdata.MapDataSource;
import app.dispatch.StartupDelegate;
import app.questions.WebScreenView;
import app.screen.AbstractScreen;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import cordova.webview.AppCordovaWebView;
import lorvemex.Context2;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebContainerView extends WebScreenView {

    public CordovaWebView webView;

    public SystemWebViewClient webViewClient;
    public CordovaPreferences preferences;
    public ArrayList<PluginEntry> pluginEntries;
    public SystemWebChromeClient chromeClient;
    public CordovaWebViewEngine engine;
    public CordovaInterfaceImpl cordovaInterface;
    public final String tag = WebContainerView.class.getSimpleName();
    /**
     * Set by onMeasure from the hidden window height and read through getSoftKeyboardState.
     */
    public boolean softKeyboardOpen = false;
    /**
     * Footer bar size saved when the keyboard opens; width and height must both be non-zero for
     * onMeasure to restore it.
     */
    public int savedWidth2 = 0;
    public int savedHeight2 = 0;
    public float savedWeight2 = 0;

    /**
     * True when getFooterBar worked at keyboard open, which allows restoreRunnable to collapse the
     * footer.
     */
    public boolean restoreLayout = false;
    /**
     * Set by dismissDialog and cleared by openExternal; the posted page load checks it so a
     * torn-down view loads nothing.
     */
    public boolean destroyed = false;


    /**
     * Runs 100 ms after a keyboard opening is seen: switches the window to resize mode and, if a
     * footer was found, collapses it to 0x0.
     */
    public Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            boolean nowRestore = restoreLayout;
            ClientProxy.getInstance().host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (nowRestore) {
                getFooterBar().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }
        }
    };

    /**
     * Handles message 12345 from ScaleAwareWebViewClient by scrolling the web view to its own
     * current offsets; other message codes are ignored.
     */
    public final Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 12345) {
                if (webView != null) {
                    View view = webView.getView();
                    if (view != null)
                        view.scrollTo(webView.getView().getScrollX(),
                                ((SystemWebView) webView.getView()).getScrollY());
                }
            }
        }
    };

    public WebContainerView(
            View callbacks,
            MapDataSource data,
            boolean portrait,
            AbstractScreen parent,
            Refreshable refreshable,
            StartupDelegate startup,
            AbstractScreen parentScreen) {
        super(callbacks, data, portrait, parent, refreshable, startup, parentScreen);
    }

    @Override
    public void onFinish() {
        // Stops the page load and detaches the web view before the superclass finish runs.
        if (webView != null) {
            ((SystemWebView) webView.getView()).stopLoading();
            container.removeView(webView.getView());
        }
        super.onFinish();
    }

    @Override
    public void resolveUrl() {
        super.resolveUrl();
        try {
            // urlValid ends true only for a non-empty url that isLoadableUrl accepts; an exception
            // from the check counts as invalid.
            if (!StringUtils2.isEmpty(url) && isLoadableUrl(url)) {
                urlValid = true;
            } else {
                urlValid = false;
            }
        } catch (Exception e) {
            urlValid = false;
        }
    }

    @Override
    public boolean openExternal() {
        // Clearing the flag here lets the load posted below run even after an earlier
        // dismissDialog.
        destroyed = false;
        // When super.openExternal returns true, no web view is built and false is returned.
        if (super.openExternal())
            return false;
        if (data.isLoadingDialogEnabled())
            dialog = ProgressDialog.create(
                    resources.getText("cordova-loading-app"),
                    resources.getText("command-cancel"),
                    this,
                    data);
        container.removeAllViews();
        // The Cordova config supplies the preferences, overlaid with the host intent's extras, and
        // the plugin list used for init below.
        ConfigXmlParser xmlParser = new ConfigXmlParser();
        Activity activity = ClientProxy.getInstance().host;

        xmlParser.parse(activity);
        preferences = xmlParser.getPreferences();
        preferences.setPreferencesBundle(activity.getIntent().getExtras());
        xmlParser.getLaunchUrl();
        pluginEntries = xmlParser.getPluginEntries();
        Config.init(activity);

        engine = CordovaWebViewImpl.createEngine(ClientProxy.getInstance().host, preferences);
        // Both clients need a SystemWebViewEngine, so these casts throw if the preferences select
        // another engine type.
        webViewClient = new ScaleAwareWebViewClient(this, (SystemWebViewEngine) engine, this, getContext());
        chromeClient = new ProgressAwareChromeClient(this, (SystemWebViewEngine) engine);

        webView = new AppCordovaWebView(((Context2) data).getRunner(), callbacks,
                ((Context2) data).getSyncManager(), ((Context2) data).getRunner().runtime, engine);
        cordovaInterface = new CordovaInterfaceImpl(ClientProxy.getInstance().host);

        // Init runs only for a web view that is not yet initialized.
        if (!webView.isInitialized())
            webView.init(cordovaInterface, pluginEntries, preferences);
        WebSettings webSettings = ((SystemWebView) webView.getView()).getSettings();
        // Wide viewport with overview mode fits the page to the screen width; pinch zoom works
        // while the on-screen zoom buttons stay hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDisplayZoomControls(false);
        ((SystemWebView) webView.getView()).setWebChromeClient(chromeClient);
        ((SystemWebView) webView.getView()).setWebViewClient(webViewClient);
        cordovaInterface.onCordovaInit(webView.getPluginManager());
        if (portrait)
            addAttachmentBar(data, container);
        container.setPadding(0, 0, 0, 0);
        container.addView(webView.getView());
        container
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // The load is posted to run on a later pass of the UI loop, and is skipped if
        // dismissDialog has marked the view destroyed by then.
        webView.getView().post(new Runnable() {
            @Override
            public void run() {
                if (webView != null && !destroyed)
                    webView.loadUrl(url);
            }
        });
        ViewStyles.applyMarginsToViews(data.getMargins(), webView.getView());
        return true;
    }

    public boolean getSoftKeyboardState() {
        return this.softKeyboardOpen;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            // Stops and detaches the web view, logging any failure, then shows the
            // cancelled-loading message.
            if (webView != null) {
                ((SystemWebView) webView.getView()).stopLoading();
                container.removeView(webView.getView());
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        showMessage(
                resources.getText("webview-canceled-loading"), true);
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keyboard tracking is skipped while a native EditText has focus and on devices with a
        // hardware keyboard.
        if (ClientProxy.getInstance().host.getCurrentFocus() instanceof EditText) {

        } else if (!KeyboardUtils.hasHardwareKeyboard(this.getContext())) {
            SharedPreferences preferences = this.getContext().getSharedPreferences(WebContainerView.class.getSimpleName(), Context.MODE_PRIVATE);
            final float MinKeyboardHeight = 150;
            // The threshold is 150 dp in pixels: at density 2.0 it is 300 px, so a 1920 px root
            // showing a 1000 px frame hides 920 px and counts as an open keyboard.
            float heightDp = MinKeyboardHeight * this.getContext().getResources().getDisplayMetrics().density;
            View rootView = this.getRootView();
            Rect rectVisible = new Rect();
            rootView.getWindowVisibleDisplayFrame(rectVisible);
            // a hidden area taller than the threshold is taken as an open soft keyboard
            float heightNotVisible = rootView.getRootView().getHeight() - (rectVisible.bottom - rectVisible.top);
            if (heightNotVisible > heightDp) {
                softKeyboardOpen = true;
                Log.i(tag, " keyboard is OPENED");
                // The spKey flag in this class's private preferences makes the footer save and the
                // delayed collapse happen once per opening, although onMeasure runs many times;
                // the flag also persists across instances.
                if (!preferences.getBoolean("spKey", false)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("spKey", true).apply();
                    // getFooterBar throwing means there is no footer, so nothing is saved or
                    // collapsed.
                    try {
                        getFooterBar();
                        restoreLayout = true;
                    } catch (Exception e) {
                        restoreLayout = false;
                    }
                    if (restoreLayout == true) {
                        if (getFooterBar().getLayoutParams() != null) {
                            savedWidth2 = ((LinearLayout.LayoutParams) getFooterBar().getLayoutParams()).width;
                            savedHeight2 = ((LinearLayout.LayoutParams) getFooterBar().getLayoutParams()).height;
                            savedWeight2 = ((LinearLayout.LayoutParams) getFooterBar().getLayoutParams()).weight;
                        } else {
                            // Without layout params the measured size is saved and the weight
                            // keeps its earlier value.
                            savedWidth2 =  getFooterBar().getMeasuredWidth();
                            savedHeight2 =  getFooterBar().getMeasuredHeight();
                        }
                    }
                    long waitChance = 100;
                    this.postDelayed(restoreRunnable, waitChance);
                }
            } else {
                // Cancelling the pending runnable keeps a quick open and close from collapsing the
                // footer after the keyboard is gone.
                this.removeCallbacks(restoreRunnable);
                softKeyboardOpen = false;
                Log.i(tag, "keyboard is CLOSED");
                // The footer size and pan mode are restored only if a size was saved and the open
                // flag is set; the flag is cleared in every closed case.
                if (savedWidth2 != 0 && savedHeight2 != 0) {
                    if (preferences.getBoolean("spKey", false)) {
                        boolean footerAvailable = true;
                        try{getFooterBar(); }catch(Exception ex){footerAvailable = false;}
                        if (footerAvailable) {
                            getFooterBar().setLayoutParams(new LinearLayout.LayoutParams(savedWidth2, savedHeight2, savedWeight2));
                        }
                        ClientProxy.getInstance().host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        //save value only when keyboard opens. For this purposes we write false to the shared prefs.
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("spKey", false).apply();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        // Exceptions are ignored, so calling this before openExternal has built webView and engine
        // does not throw.
        try {
            destroyed = true;
            webView.getPluginManager().onDestroy();
            engine.destroy();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onDispose() {
    }
}
