package org.apache.cordova.zenlaro;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.WebContainerView;
import com.zenlaro.client.android.app.ClientStart;

/**
 * The web container question (synevel 122 of the stand-in server) hosts a Cordova web view that
 * its plugins reach as a ZenlaroCordovaWebViewInterface: a page's call to fireBackEvent() leaves
 * the question.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenlaroCordovaWebViewInterfaceTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void aPageLeavesTheQuestionThroughTheWebView() throws Exception {
        start = ClientStart.toMainMenu();
        ((MainMenuCategoryScreen) start.activity.visibleScreen).onItemSelected(0, Integer.valueOf(122));
        ClientStart.await(() -> start.activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) start.activity.screenManager.currentPage).view2 instanceof WebContainerView);
        final Object page = start.activity.screenManager.currentPage;
        WebContainerView view = (WebContainerView) ((SynevelLinearScreen) page).view2;
        System.out.println("URL=" + view.url + " valid=" + view.urlValid + " webView=" + view.webView);
        ZenlaroCordovaWebViewInterface plugins = (ZenlaroCordovaWebViewInterface) view.webView.getPluginManager().getPlugin("CoreAndroid").webView;
        plugins.fireOKEvent();
        ClientStart.await(() -> start.activity.screenManager.currentPage != page);
        System.out.println("NOW=" + start.activity.screenManager.currentPage + " " + start.activity.visibleScreen);
    }
}
