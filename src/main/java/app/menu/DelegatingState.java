/*
 * Holds an action code and event so they can be replayed later: advance hands them to the wrapped
 * state's onAction and returns what it gives back. Until then the state reports itself visible,
 * lock-requesting and idle, and its own onAction returns this state unchanged, so actions that
 * arrive in the meantime are not passed on.
 */
package app.menu;

import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import events.Model;

public class DelegatingState implements ControllerState {
	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}

	@Override
	public ControllerState advance() throws Exception {
		// The result may be the wrapped state itself or any state it chooses to move to.
		return this.next.onAction(this.code, this.input);
	}

	public final ControllerState next;
	public final int code;
	public final ControllerEvent input;

	public DelegatingState(ControllerState next, int code, ControllerEvent input) {
		this.next = next;
		this.code = code;
		this.input = input;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public Integer[] getTimeouts() {
		return null;
	}

	@Override
	public Sequenced getNestedState() {
		return null;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public boolean isIdle() {
		return true;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	/**
	 * Returning this keeps the stored code and event, so a new action does not replace them.
	 */
	@Override
	public ControllerState onAction(int action, ControllerEvent event) throws Exception {
		return this;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public void release() {
	}

	@Override
	public Model getHandler() {
		return null;
	}
}
