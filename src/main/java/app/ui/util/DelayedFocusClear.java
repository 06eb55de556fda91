/*
 * Deferred task that, if the host handler's enabled flag is still false when it runs, hides the
 * keyboard and clears focus from the stored view after notifying its focus listener.
 */
package app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.ui.PendingHandler;

public class DelayedFocusClear implements Runnable {

	public final PendingHandler host;

	public final Activity activity;

	public final Dialog dialog;

	public final View view;

	public DelayedFocusClear(PendingHandler host, Activity activity, Dialog dialog, View view) {
		this.host = host;
		this.activity = activity;
		this.dialog = dialog;
		this.view = view;
	}

	@Override
	public void run() {
		if (!host.enabled) {
			View currentFocus;
			// The dialog is used only when activity is null, so one of the two must be set.
			if (activity != null) {
				currentFocus = activity.getCurrentFocus();
			} else {
				currentFocus = dialog.getCurrentFocus();
			}
			if (!(currentFocus instanceof EditText) || view == currentFocus) {
				KeyboardUtils.hideKeyboard(view);
				// Needs a non-null focus listener, which handleTouchForFocus checks before
				// posting.
				view.getOnFocusChangeListener().onFocusChange(view, false);
				view.clearFocus();
			}
		}
	}
}
