/*
 * Runnable that performs a click on the held view each time it runs.
 */
package app.ui.util;

import android.view.View;

public class ClickRunnable implements Runnable {

	public final View view;

	public ClickRunnable(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.performClick();
	}
	
}
