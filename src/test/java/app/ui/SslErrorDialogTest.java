/*
 * Two Robolectric tests open the web page question from the main menu through ClientStart, then
 * build the screen's dialogs directly against its resources and data. One is an SslErrorDialog fed
 * a recording SslErrorHandler; the other is an AuthDialog that answers through the screen's
 * authHandler. Both handlers append what they receive to the shared answers list, so each test
 * reads the list's text form to see which callback ran and with what. The @After hook stops the
 * client only if openPage got as far as creating it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;

import com.zenlaro.client.android.app.ClientStart;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.screen.SynevelLinearScreen;
import app.screen2.WebViewScreen;
import app.ui.util.AuthDialog;

/**
 * The modal dialogs of the web page screen (synevel 112 of the stand-in server), built the way its
 * web view client builds them (the stand-in's page has no loadable address, so no web view calls
 * it): an SSL error that may only be refused, and a server's request for a login.
 */
@RunWith(RobolectricTestRunner.class)
public class SslErrorDialogTest {

    private ClientStart start;
    /**
     * Record of handler callbacks, in call order; JUnit makes a new test object per test method,
     * so each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @After
    public void stop() {
        // start is assigned only when toMainMenu returns, so a test that failed before that leaves
        // it null and there is nothing to stop.
        if (start != null) {
            start.stop();
        }
    }

    /** Opens the web page question from the main menu and returns its view. */
    private WebViewScreen openPage() throws Exception {
        start = ClientStart.toMainMenu();
        ClientStart.tapEntry(start.activity, 112);
        // Polls until the current page is a SynevelLinearScreen whose view2 is a WebViewScreen;
        // the two casts on the return line rely on this check having passed.
        ClientStart.await(() -> start.activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) start.activity.screenManager.currentPage).view2 instanceof WebViewScreen);
        return (WebViewScreen) ((SynevelLinearScreen) start.activity.screenManager.currentPage).view2;
    }

    @Test
    public void anSslErrorIsShownAndRefused() throws Exception {
        WebViewScreen screen = openPage();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Two resource texts joined by a blank line; the text view must show this exact string, as
        // the assert below compares it whole.
        String message = screen.resources.getText("error-ssl") + "\n\n" + screen.resources.getText("error-ssl-expired");
        SslErrorDialog dialog = new SslErrorDialog(message, handler, screen.resources, false, screen.data);
        // The asserts below run only after the main looper has run the DialogResizer posted on the
        // dialog's own handler.
        dialog.handler.post(new DialogResizer(dialog));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.textView.getText().toString());
        // A refuse-only dialog has no cancel button; its single confirm button answers the handler
        // with cancel, so "[cancel]" is the only expected entry and proceed never runs.
        assertNull(dialog.cancelButton);

        dialog.confirmButton.performClick();
        assertEquals("[cancel]", answers.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLoginRequestIsAnsweredWithTheTypedCredentials() throws Exception {
        WebViewScreen screen = openPage();
        screen.authHandler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        AuthDialog dialog = new AuthDialog("intranet", "Staff", screen, screen.data);
        // No looper idle follows show here, unlike the SSL case; the fields are read and filled
        // right after it.
        dialog.show();

        assertEquals("Staff", dialog.textView.getText().toString());
        dialog.userField.setText("ann");
        dialog.passwordField.setText("secret");
        // Confirming hands the two typed fields to authHandler in one proceed call, recorded as
        // user and password joined by a colon.
        dialog.confirmButton.performClick();
        assertEquals("[ann:secret]", answers.toString());
        assertFalse(dialog.isShowing());
    }
}
