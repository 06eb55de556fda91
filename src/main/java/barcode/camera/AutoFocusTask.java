/*
 * Restarts autofocus on the owner's camera off the UI thread. It cancels any running focus, waits
 * 10 ms, starts a new cycle with no callback, and logs any failure.
 */
package barcode.camera;


import legacy.LegacyCamera;
import android.os.AsyncTask;

import logging.ExceptionLogger;

public class AutoFocusTask extends AsyncTask<Void, Void, Void> {

	public LegacyCamera owner;

	public AutoFocusTask(LegacyCamera owner) {
		this.owner = owner;
	}

	@Override
	public Void doInBackground(Void... params) {
		try {
		owner.camera.cancelAutoFocus();
		Thread.sleep(10);
		owner.camera.autoFocus(null);
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
		return null;
	}

}
