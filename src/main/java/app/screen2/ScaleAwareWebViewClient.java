/*
 * Web view client that, on every zoom change, asks the container's scroll handler to re-apply the
 * current scroll position after a delay, then passes the change on to the Cordova client.
 */
package app.screen2;

import android.content.Context;
import android.os.Message;
import android.webkit.WebView;

import cordova.webview.CordovaWebViewClient;

import org.apache.cordova.engine.SystemWebViewEngine;

public class ScaleAwareWebViewClient extends CordovaWebViewClient {

    public final WebContainerView container;

    public ScaleAwareWebViewClient(
            WebContainerView container,
            SystemWebViewEngine engine,
            WebContainerView webAppScreenView,
            Context context) {
        super(engine, webAppScreenView, context);
        this.container = container;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Dropping any pending message first debounces a burst of scale changes: zooming at 0, 400
        // and 700 ms gives a single scroll at 1450 ms instead of three.
        container.scrollHandler.removeMessages(12345);

        // re-apply the scroll position once the zoom change has settled
        Message message =  Message.obtain(container.scrollHandler, 12345);
        long waitChance = 750;
        container.scrollHandler.sendMessageDelayed(message, waitChance);
        super.onScaleChanged(view, oldScale, newScale);
    }
}
