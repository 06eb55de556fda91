package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.SslErrorHandler;

import app.core.Translator;
import app.style.ThemeProvider;
import dialog.ModalDialog;

/**
 * A modal dialog showing an SSL error and letting the user
 * proceed or cancel
 * 
 *
 */
public class SslErrorDialog extends ModalDialog {
  public boolean allowProceed = false;

  // Handler of the SSL error
  public SslErrorHandler handler;

  /**
   * Creates a modal dialog
   *
   * @param message
   * @param handler
   * @param translator
   * @param allowProceed
   * @param themeProvider
   */
  public SslErrorDialog(String message, SslErrorHandler handler, Translator translator, boolean allowProceed, ThemeProvider themeProvider) {
    super(themeProvider);

    this.handler = handler;
    this.allowProceed = allowProceed;

    // Not cancelable, so the handler is only ever resolved through the buttons.
    setCancelable(false);

    setHeader((Bitmap) themeProvider.getPaintProvider().getHeaderBitmap(), translator.getText("validation-error"), false, themeProvider);
    setMessage(message, themeProvider);

    // Without allowProceed the only button is a cancel shown in the confirm position.
    if (this.allowProceed)
      setFooterButtons(translator.getText("command-cancel"), translator.getText("command-ok"), themeProvider);
    else
      setFooterButtons(null, translator.getText("command-cancel"), themeProvider);
  }

  /**
   * Handle click on popup buttons
   *
   * @param view
   */
  @Override
  public void onClick(View view) {
    // The confirm button still cancels when proceeding is not allowed, since it is then labelled
    // cancel.
    if (view.equals(confirmButton)) {
      // Accept the certificate
      if (allowProceed)
        handler.proceed();
      else // Reject the certificate
        handler.cancel();
    }
    else if (view.equals(cancelButton))
      handler.cancel();

    // Any click dismisses, including one on neither button.
    this.dismiss();
  }
}
