package barcode.camera;


import app.camera2.CameraManager2;
import android.os.AsyncTask;

import logging.ExceptionLogger;

/**
 * Restarts autofocus off the UI thread. The short sleep lets cancelAutoFocus settle before
 * autoFocus is called again.
 */
public class AutoFocusTask extends AsyncTask<Void, Void, Void> {

	public CameraManager2 owner;

	public AutoFocusTask(CameraManager2 owner) {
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
