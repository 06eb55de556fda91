/*
 * Shows a modal action dialog in place of a normal screen view. onResult checks that the data is
 * DialogData, then posts a task that builds an ActionDialog from its fields and hands this screen
 * to showDialog. showDialog makes the screen the dialog's callback, sizes and shows the dialog,
 * and binds key listeners after a delay. closeDialog and refresh both work on the shared dialog
 * field, so they expect onResult's posted task to have already run.
 */
package app.screen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.client.ClientProxy;
import app.dialog.DialogData;
import app.dispatch.AppConfig;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import events.Model;
import app.ui.util.ScreenSize;
import app.ui3.ActionDialog;
import app.ui3.KeyListenerBinder;

public class DialogScreen extends BaseScreen implements ActionDialog.DialogCallback {

    public ActionDialog dialog;

    public DialogScreen(AppConfig app, StartupDelegate delegate) {
        // Passes -1 where other screens pass a layout resource, and getView returns null, so the
        // dialog is this screen's only UI.
        super(-1, app, delegate, null);
    }

    public void closeDialog() {
        // Dismisses before sending 241, the same event InfoScreen sends from its next action.
        dialog.dismiss();
        send(241);
    }

    // region Screen Interface

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onResult(final Model data) {
        // Null also fails instanceof, so null data throws with "null" as the cause's message; any
        // other wrong type reports its class name.
        if (!(data instanceof DialogData)) {
            String clazzName = data == null ? "null" : data.getClass().getName();
            throw new RuntimeException("Invalid Screen Data", new Exception(clazzName));
        }

        final DialogData d = (DialogData) data;
        // Caption and subtitle are captured as final locals so the posted runnables can read them.
        final String yes = d.getCaption();
        final String no = d.getSubtitle();

        // the dialog is created and shown on a later pass of the handler
        if (d.getMessageType() != 1) {
            // A Handler built without a Looper binds to the calling thread's looper, so onResult
            // must run on a thread that has one; the dialog is built only after the current
            // message finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog = new ActionDialog(d.getMessageType(), d.getTitle(), d.getMessage(), yes, no, d);
                    showDialog(DialogScreen.this);
                }
            });
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog = new ActionDialog(d.getMessageType(), d.getTitle(), d.getMessage(), yes, no, d);
                    showDialog(DialogScreen.this);
                }
            });
        }
    }

    public static void showDialog(DialogScreen screen) {
        if (screen.dialog != null) {
            // The callback is set before show so dialog actions reach this screen from the first
            // event.
            screen.dialog.callback = screen;

            // adjust window width
            Window window = screen.dialog.getWindow();
            // Width is the smaller display side, so the dialog keeps the same width in portrait
            // and landscape, and the height wraps its content.
            int width = ClientProxy.getInstance().getSmallerDisplaySide();
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);

            // Not cancelable, so back presses and outside touches leave the dialog open.
            screen.dialog.setCancelable(false);
            screen.dialog.show();

            // Key listeners are bound 200 ms after show, on the calling thread's looper.
            new Handler().postDelayed(new KeyListenerBinder(screen.dialog), 200);
        }
    }

    @Override
    public void refresh() {
        // The check runs on the calling thread, but cancel is posted to the main looper, unlike
        // closeDialog, and refresh sends no event.
        if (dialog != null && dialog.isShowing()) {
            // cancel the dialog on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                }
            });
        }
    }

    @Override
    public void bindModel(ScreenSize size) {
    }

    @Override
    public void setEnabled(final boolean enabled) {
    }

    // endregion

    // region App Callback

    @Override
    public void showItem(final Sequenced item, final EventProcessor processor) {
    }

    // endregion

}
