/*
 * A modal dialog for one HTTP authentication request of a WebViewScreen. The constructor shows the
 * host as header and the realm as message, adds a user field and a masked password field with
 * translated hints, and adds cancel and OK footer buttons. onClick reads the screen's authHandler
 * at click time, answers it, and then always closes the dialog.
 */
package app.ui.util;

import android.text.InputType;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import app.client.ClientProxy;
import app.core.Translator;
import app.screen2.WebViewScreen;
import app.style.ThemeProvider;
import dialog.ModalDialog;

/**
 * Asks for the user name and password that a web page's server requests, and answers the
 * screen's pending HttpAuthHandler with them; cancel refuses the request.
 */
public class AuthDialog extends ModalDialog {
    public final WebViewScreen screen;
    public final EditText userField;
    public final EditText passwordField;

    public AuthDialog(String host, String realm, WebViewScreen screen, ThemeProvider theme) {
        super(theme);
        this.screen = screen;
        Translator translator = ClientProxy.getInstance().helper;
        setHeader(null, host, false, theme);
        setMessage(realm, theme);

        userField = new EditText(getContext());
        styleEditText(userField, InputType.TYPE_CLASS_TEXT, theme);
        userField.setHint(translator.getText("options-proxy-username"));
        contentLayout.addView(userField);

        passwordField = new EditText(getContext());
        // The password variation only masks input when combined with TYPE_CLASS_TEXT.
        styleEditText(passwordField, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, theme);
        passwordField.setHint(translator.getText("password-text"));
        contentLayout.addView(passwordField);

        setFooterButtons(translator.getText("command-cancel"), translator.getText("command-ok"), theme);
    }

    @Override
    public void onClick(View view) {
        HttpAuthHandler handler = screen.authHandler;
        // With no pending handler the dialog just closes.
        if (handler != null) {
            // Any other clicked view, the cancel button included, refuses the request.
            if (view.equals(confirmButton)) {
                handler.proceed(userField.getText().toString(), passwordField.getText().toString());
            } else {
                handler.cancel();
            }
        }
        dismiss();
    }
}
