/*
 * Shows a web page for a question inside an embedded WebView, with an optional progress dialog
 * while it loads. openExternal builds the WebView only when the superclass has not already handled
 * the request. The view then handles HTTP credential prompts with an AuthDialog and certificate
 * errors with an SslErrorDialog, and loads url. The WebView is stopped and removed on finish, on
 * cancel of the loading dialog and in removeViews; dismissDialog also closes a showing credential
 * dialog.
 */
package app.screen2;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import formdata.MapDataSource;
import app.questions.WebScreenView;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import app.ui.util.AuthDialog;
import app.ui.util.KeyboardUtils;
import app.ui.SslErrorDialog;
import app.ui.DialogResizer;
import app.client.ClientProxy;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;

public class WebViewScreen extends WebScreenView implements DialogInterface.OnCancelListener {

    public final String logTag = WebViewScreen.class.getSimpleName();

    // Views //
    public WebView webView;

    // Local //
    public HttpAuthHandler authHandler;
    public AuthDialog authDialog;

    public WebViewScreen(View argContentView, MapDataSource argModel, boolean argDense, AbstractScreen argScreen, Refreshable argListener, StartupDelegate delegate) {
        super(argContentView, argModel, argDense, argScreen, argListener, delegate, null);

        // In landscape the container is stretched to fill its parent in both directions.
        if (!portrait) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(layout);
        }
    }

    @Override
    public void onFinish() {
        // webView is null when openExternal has not built one, hence the check.
        if (webView != null) {
            webView.stopLoading();
            container.removeView(webView);
        }

        super.onFinish();
    }

    @Override
    public boolean openExternal() {

        // Handled by the superclass //
        if (super.openExternal()) {
            return false;
        }

        // Loading page //
        if (data.hasLoadingPage()) {
            // The progress dialog is created only for models with a loading page, and this view is
            // passed for its cancel button.
            dialog = ProgressDialog.create(resources.getText("webview-loading-page"), resources.getText("command-cancel"), this, data);
        }

        // Configure webview //
        webView = new WebView(getContext());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layout);
        webView.setWebChromeClient(new WebChromeClient() {

            // On progress //
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog closes once loading reaches 100 percent; without a loading page
                // dialog is null and nothing happens.
                if (newProgress == 100 && dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Resource error //
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the page stays as WebView shows it.
                Log.i("webscreen", " onReceivedError");
            }

            // Requests credentials //
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The handler is kept in a field because this callback returns before the user
                // answers the dialog.
                authHandler = handler;

                authDialog = new AuthDialog(host, realm, WebViewScreen.this, data);
                authDialog.setCancelable(false);
                // The dialog is as wide as the smaller side of the display, so it fits in either
                // orientation.
                authDialog.getWindow().setLayout(ClientProxy.getInstance().getSmallerDisplaySide(), ViewGroup.LayoutParams.WRAP_CONTENT);
                authDialog.show();
                // Both flags are cleared after show() so the dialog window can take focus and soft
                // keyboard input for its fields.
                authDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                KeyboardUtils.toggleKeyboard();
            }

            // SSL error //
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Unmatched error codes keep the generic message key.
                int code = error.getPrimaryError();
                String message = "error-ssl-generic";
                switch (code) {

                    // Certificate expired //
                    case SslError.SSL_EXPIRED:
                        message = "error-ssl-expired";
                        break;

                    // Certificate untrusted //
                    case SslError.SSL_UNTRUSTED:
                        message = "error-ssl-untrusted";
                        break;

                    // Certificate date invalid //
                    case SslError.SSL_DATE_INVALID:
                        message = "error-ssl-date-invalid";
                        break;
                }

                // Example: an expired certificate gives the "error-ssl" text, a blank line, then
                // the "error-ssl-expired" text.
                message = resources.getText("error-ssl") + "\n" + "\n" + resources.getText(message);

                SslErrorDialog dialog = new SslErrorDialog(message, handler, resources, false, data);
                // The resize runs later on the dialog's handler rather than inside this callback.
                dialog.handler.post(new DialogResizer(dialog));
            }
        });
        container.addView(webView);

        // Web settings //
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);

        // Load url //
        webView.loadUrl(url);
        webView.setOnClickListener(this);

        return true;
    }

    @Override
    public void removeViews() {
        // The WebView is removed before the superclass removes its own views.
        if (webView != null) {
            container.removeView(webView);
        }

        super.removeViews();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog stops the page, removes the WebView and shows the
        // canceled-loading message.
        if (webView != null) {
            webView.stopLoading();
            container.removeView(webView);
        }

        showMessage(resources.getText("webview-canceled-loading"), true);
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        // The credential dialog is closed on a later pass through the view's message queue, after
        // the superclass has dismissed its dialog.
        post(new Runnable() {
            @Override
            public void run() {
                if (authDialog != null && authDialog.isShowing()) {
                    authDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean setSelectable(boolean stack) {
        return true;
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
