/*
 * Robolectric shadow for WebView whose loadUrl first reports a successful page load to the view's
 * clients and then records the URL as the stock shadow does.
 */
package com.zenlaro.client.android.app;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine, which Robolectric lacks: a page load runs to its end as on a
 * device, where the web view's clients hear of its progress up to 100 and of the page finished
 * (the web screens close their loading dialogs then). It renders nothing. Every test's web views
 * get it (robolectric.properties).
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The callbacks fire before super.loadUrl, so a client's handlers have already run by the
        // time loadUrl returns.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }
}
