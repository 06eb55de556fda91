/*
 * Adapts Activity.finish to three callback types, so one object can close an activity from a
 * Runnable, a dialog button click or a dialog cancel.
 */
package app.client;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityCloser implements Runnable, DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener {
    public final Activity activity;

    public ActivityCloser(Activity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

    public void run() {
        activity.finish();
    }
}
