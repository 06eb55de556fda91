/*
 * Tests the client's Cordova plugin inside the web container opened from main menu entry 131. open
 * waits for a SynevelLinearScreen whose view2 is a WebContainerView and whose loading dialog has
 * closed, and openPlugin looks up the plugin named "Zenlaro" in that web view's plugin manager.
 * The tests check the loaded page's file URL and its bytes, check that the footer's OK and the
 * plugin's fireOKEvent each move to another page, and watch monitorSync's results until one
 * reports that the sync has finished. Results reach the test through a CallbackContext that
 * records them in a shared list.
 */
package org.apache.cordova.zenlaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screen.BaseScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.WebContainerView;
import com.zenlaro.client.android.app.ClientStart;

/**
 * The web container question with a loadable page (synevel 131 of the stand-in server) hosts a
 * Cordova web view with the client's plugin (feature "Zenlaro" of res/xml/config.xml), which a
 * page calls to move the question on and to follow the client's sync; the footer's OK moves it on
 * too.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenlaroPluginTest {

    private ClientStart start;
    /**
     * The callback may be called from a thread other than the test's, so both adding to and
     * reading the list synchronize on it.
     */
    private final List<PluginResult> results = new ArrayList<>();

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /** Opens the web container from the main menu and returns it, its page loaded. */
    private WebContainerView open() throws Exception {
        start = ClientStart.toMainMenu();
        ClientStart.tapEntry(start.activity, 131);
        // The page is only returned once the screen exists and its content view is the web
        // container.
        ClientStart.await(() -> start.activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) start.activity.screenManager.currentPage).view2 instanceof WebContainerView);
        final WebContainerView view = (WebContainerView) ((SynevelLinearScreen) start.activity.screenManager.currentPage).view2;
        // the loading dialog closes once the page is finished
        ClientStart.await(() -> !view.dialog.isShowing());
        return view;
    }

    /** Opens the web container from the main menu and returns its web view's plugin. */
    private CordovaPlugin openPlugin() throws Exception {
        return open().webView.getPluginManager().getPlugin("Zenlaro");
    }

    @Test
    public void theLocalPageOpensAndTheFootersOkMovesTheQuestionOn() throws Exception {
        WebContainerView view = open();
        // webapp://www/index.html: the page that came with the synevel, in the web app folder
        File file = new File(start.activity.startup.manager.dataAccess.getSettingsStore().getValue(), "www/index.html");
        assertEquals("file://" + file, shadowOf((WebView) view.webView.getView()).getLastLoadedUrl());
        // The copied file must match the server's content file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/standin/content/www/index.html")),
                Files.readAllBytes(file.toPath()));
        final BaseScreen page = start.activity.screenManager.currentPage;
        // OK in the footer moves the question on, which the test sees as currentPage no longer
        // being the page it saved.
        view.getFooterBar().onClick(view.getFooterBar().okButton);
        ClientStart.await(() -> start.activity.screenManager.currentPage != page);
    }

    private CallbackContext callback(CordovaPlugin plugin) {
        // The context is built with id "Zenlaro1" and records each result in the list instead of
        // sending it on.
        return new CallbackContext("Zenlaro1", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (results) {
                    results.add(pluginResult);
                }
            }
        };
    }

    @Test
    public void thePagesOkEventMovesTheQuestionOn() throws Exception {
        CordovaPlugin plugin = openPlugin();
        final BaseScreen page = start.activity.screenManager.currentPage;
        // A Cordova plugin's execute returns true when it accepts the action name.
        assertTrue(plugin.execute("fireOKEvent", new JSONArray(), callback(plugin)));
        ClientStart.await(() -> start.activity.screenManager.currentPage != page);
    }

    @Test
    public void theSyncIsReportedFinishedOnceTheClientIsIdle() throws Exception {
        CordovaPlugin plugin = openPlugin();
        assertTrue(plugin.execute("monitorSync", new JSONArray(), callback(plugin)));
        ClientStart.await(() -> {
            synchronized (results) {
                // Only the latest result is checked for the "finished" status, so earlier results
                // with other content do not end the wait.
                return !results.isEmpty() && results.get(results.size() - 1).getMessage().contains("\"status\":\"finished\"");
            }
        });
    }
}
