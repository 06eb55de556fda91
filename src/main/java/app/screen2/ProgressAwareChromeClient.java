/*
 * Chrome client for the Cordova web view that closes the owning WebContainerView's loading dialog
 * once a page reports full progress.
 */
package app.screen2;

import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class ProgressAwareChromeClient extends SystemWebChromeClient {

    public final WebContainerView container;

    public ProgressAwareChromeClient(
            WebContainerView container,
            SystemWebViewEngine engine) {
        super(engine);
        this.container = container;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only a value of exactly 100 counts as finished; super.onProgressChanged is not called
        // here.
        if (container.dialog != null && newProgress == 100)
            container.dialog.dismiss();
    }
}
