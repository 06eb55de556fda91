/*
 * A Cordova system web view client that also holds the web container screen it serves and a
 * context, both fixed at construction.
 */
package cordova.webview;

import android.content.Context;

import app.screen2.WebContainerView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The web view client of a web container screen: Cordova's system client, kept with the screen
 * that shows the page.
 */
public class CordovaWebViewClient extends SystemWebViewClient {

    public final WebContainerView screenView;
    public final Context context;

    public CordovaWebViewClient(SystemWebViewEngine engine, WebContainerView screenView, Context context) {
        // Cordova's client is built on its engine, and the Java language requires that super call
        // to come first; the screen and context are only stored here.
        super(engine);
        this.screenView = screenView;
        this.context = context;
    }
}
