/*
 * Contract for one state of the controller's flow. On entry, a state names its successor through
 * advance, its screen through getPriority and getHandler, and its timeouts through getTimeouts.
 * Events then go to onAction, and the state it returns becomes current. The remaining flags decide
 * how the store lock, the host and events from older sequences are handled.
 */
package app.dispatch;

import app.focus.events.Sequenced;
import events.Model;

/**
 * One state of the controller's flow. The EventProcessor hands events to the current state and
 * moves on to the state that it returns.
 */
public interface ControllerState {

	/**
	 * Whether the store lock is to be held while this state is current: true takes it, false
	 * releases it, null leaves it as it is.
	 */
	Boolean isVisible();

	/**
	 * Whether the store lock is to be held while this state handles an event: true takes it, false
	 * releases it, null leaves it as it is.
	 */
	Boolean getLockRequest();

	/**
	 * The state that follows on entering this one; the state itself when it waits for events.
	 */
	ControllerState advance() throws Exception;

	/**
	 * Delays in ms by index; the lowest non-null one posts event 230 + index. Null for none.
	 */
	Integer[] getTimeouts();

	/**
	 * The update that the screen gets when the state stays current after an event.
	 */
	Sequenced getNestedState();

	/**
	 * Whether events from an older sequence are still handled.
	 */
	boolean isInterruptible();

	/**
	 * Whether staying in this state after an event updates the screen and schedules the next
	 * timeout.
	 */
	boolean isCancellable();

	/**
	 * Whether entering this state forgets the tracked requests.
	 */
	boolean isIdle();

	/**
	 * The screen to open for this state; 0 opens none.
	 */
	int getPriority();

	/**
	 * Receives the action id together with the event; the state it returns replaces this one, and
	 * returning this state keeps it current.
	 */
	ControllerState onAction(int action, ControllerEvent event) throws Exception;

	/**
	 * Whether the host is told of the start and end of each event that this state handles.
	 */
	boolean isBlocking();

	void release();

	/**
	 * The model of the screen that getPriority names.
	 */
	Model getHandler();
}
