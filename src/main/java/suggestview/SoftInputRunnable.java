/*
 * Sets the soft input mode of the ClientProxy host window to adjust-resize and then straight to
 * adjust-pan, leaving the window in pan mode.
 */
package suggestview;

import android.view.WindowManager;

import app.client.ClientProxy;

import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

public class SoftInputRunnable implements Runnable {

	public SoftInputRunnable(ValidatedEditText editText) {
	}

	@Override
	public void run() {
		ClientProxy.getInstance().host.getWindow()
		.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Both calls target the same window, and this later one wins, so pan mode is in effect
		// once run returns.
		ClientProxy.getInstance().host.getWindow()
		.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

}
