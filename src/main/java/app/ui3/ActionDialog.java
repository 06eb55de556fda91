/*
 * A themed modal dialog with a header image, title, message and one or two footer buttons. Its
 * button clicks and key presses act on the owning DialogScreen held in callback. Cancel, and keys
 * 111 and 4, close the dialog. Confirm and key 66 close it in single-button mode; in two-button
 * mode they dismiss it and send code 240 to the screen. Key actions run 200 ms after the key is
 * released.
 */
package app.ui3;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import app.screen.DialogScreen;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import dialog.ModalDialog;

public class ActionDialog extends ModalDialog implements DialogInterface.OnKeyListener {
    /**
     * Must be a DialogScreen, because every handler casts it to one. onKey casts it without
     * checking for null, so it has to be set before keys reach the dialog.
     */
    public DialogCallback callback;
    public boolean singleButton;

    public interface DialogCallback {}

    public ActionDialog(int messageType, String title, String message, String firstButtonLabel,
                        String secondButtonLabel, ThemeProvider provider) {
        super(provider);
        // messageType 1 selects the one-button layout; any other value gives two buttons.
        singleButton = messageType == 1;
        ValueProvider paintProvider = provider.getPaintProvider();
        // The header image follows the same one-or-two-button choice.
        Bitmap header = (Bitmap) (singleButton ? paintProvider.getOptionM() : paintProvider.getOptionLowerQ());
        setHeader(header, title, false, provider);
        setMessage(message, provider);
        if (singleButton) {
            // In one-button mode the only label goes in the second slot, with null in the first.
            setFooterButtons(null, firstButtonLabel, provider);
        } else {
            setFooterButtons(firstButtonLabel, secondButtonLabel, provider);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            if (callback != null) {
                ((DialogScreen) callback).closeDialog();
            }
        } else if (v.equals(confirmButton) && callback != null) {
            if (singleButton) {
                ((DialogScreen) callback).closeDialog();
                return;
            }
            DialogScreen dialogScreen = (DialogScreen) callback;
            dialogScreen.dialog.dismiss();
            dialogScreen.send(240);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // For the three handled keys, any action other than ACTION_UP is swallowed, so each press
        // acts once, on release.
        if ((keyCode == 111 || keyCode == 4 || keyCode == 66) && event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        if (keyCode == 111 || keyCode == 4) {
            // The 200 ms delay means the close runs after the key event has returned, on the
            // thread that created the Handler.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((DialogScreen) callback).closeDialog();
                }
            }, 200);
            return true;
        } else if (keyCode != 66) {
            // Any other key is left to the dialog's default handling.
            return false;
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (singleButton) {
                        ((DialogScreen) callback).closeDialog();
                        return;
                    }
                    DialogScreen dialogScreen = (DialogScreen) callback;
                    dialogScreen.dialog.dismiss();
                    dialogScreen.send(240);
                }
            }, 200);
            return true;
        }
    }
}
