/*
 * Click listener that closes the given SelectionDialog whenever its view is tapped, such as the
 * dialog's close button.
 */
package dialog;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final SelectionDialog selectionDialog;

    public DismissClickListener(final SelectionDialog selectionDialog) {
        this.selectionDialog = selectionDialog;
    }

    @Override
    public void onClick(View v) {
        selectionDialog.dismiss();
    }
}
