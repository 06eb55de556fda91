/*
 * Shows an optional icon, a title and a message with one confirm button that only dismisses the
 * dialog. No header close icon is shown, and hasCancelButton only decides whether the dialog is
 * cancelable.
 */
package dialog;

import android.graphics.Bitmap;
import android.view.View;

import app.style.ThemeProvider;

public class ImageMessageDialog extends ModalDialog {
    public ImageMessageDialog(Bitmap iconBitmap, String title, String message, boolean hasCancelButton, String confirmLabel, ThemeProvider t) {

        super(t);

        setHeader(iconBitmap, title, false, t);

        // show message
        setMessage(message, t);

        // button  row
        setFooterButtons(null, confirmLabel, t);

        setCancelable(hasCancelButton);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(confirmButton)) {
            // only close dialog but no more actions
            dismiss();
        }
    }
}
