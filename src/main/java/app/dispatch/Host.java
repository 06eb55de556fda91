/*
 * Interface that the controller opens screens through and that brackets the handling of blocking
 * events.
 */
package app.dispatch;

import events.Model;

/**
 * The screen host that the controller opens screens on.
 */
public interface Host {

	void openScreen(int screenId, int actionId, Model screen, EventHandler callback);

	/**
	 * A blocking state starts handling an event.
	 */
	void callStarted();

	/**
	 * Handling an event has ended.
	 */
	void callEnded();
}
