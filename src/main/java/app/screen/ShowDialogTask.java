/*
 * Replaces any open question dialog on the ScreenManager with a new QuestionDialog built from the
 * form model, title and message, and shows it. When the new dialog closes, its listener sets the
 * manager's dialogShown flag back to false.
 */
package app.screen;

import android.content.DialogInterface;

import dialog.QuestionDialog;
import form.InputFormModel;

public class ShowDialogTask implements Runnable {
    public final ScreenManager screen;
    public final InputFormModel pageModel;
    public final Object message;

    public ShowDialogTask(final ScreenManager screen, final InputFormModel pageModel, final Object title, final Object message) {
        this.screen = screen;
        this.pageModel = pageModel;
        this.title = title;
        this.message = message;
    }

    public final Object title;

    public void run() {
        // Dismissing the old dialog also runs its own dismiss listener, so dialogShown is cleared
        // before the new one appears.
        if (this.screen.optionsDialog != null) {
            this.screen.optionsDialog.dismiss();
            this.screen.optionsDialog = null;
        }

        this.screen.optionsDialog = new QuestionDialog(this.pageModel, this.title, this.message);
        this.screen.optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                screen.dialogShown = false;
            }
        });
        // Not cancelable, so the back key and outside touches do not close it; only a dismiss call
        // does.
        this.screen.optionsDialog.setCancelable(false);
        this.screen.optionsDialog.show();
    }
}
