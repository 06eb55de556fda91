/*
 * Routes numbered events into a machine of ControllerState objects, handling each inline or
 * deferring it to the executor as a PendingEvent or TimeoutTask. dispatchEvent is the entry point:
 * it drops events once finished, throttles events that need a deadline, matches 249 responses
 * against tracked request ids and a ResponseQueue that 234 drains, and in queued mode defers most
 * other events. processEvent runs under the object lock, asks the current state for its successor
 * via onAction, and transition walks advance() until a state settles. sequence goes up on each
 * state change so that events tagged earlier are dropped, and record store transactions are opened
 * and committed around each step.
 */
package app.dispatch;

import app.close.CloseHandler;
import app.error.AppException;
import app.focus.events.ScreenValueChangeData;
import app.focus.events.Sequenced;
import events.Model;
import app.registry.Registry;
import app.screen.ScreenManager;
import app.store.AbstractRecordStore;
import app.table.ErrorInfo;

/**
 * This class is responsible for dispatching events to the correct
 * associated consumer.
 *
 */

public class EventProcessor implements EventHandler, Listener {

	public final AppConfig config;
	public final CloseHandler closeHandler;
	public final AbstractRecordStore recordStore;
	public final Listener listener;
	/**
	 * Holds the request ids registered through trackRequest; 249 responses for ids not held here
	 * are refused.
	 */
	public volatile Registry tracker;
	/**
	 * Stays null until transition installs a state; processEvent ignores events while it is null.
	 */
	public ControllerState currentState;
	public boolean holdingLock = false;
	/**
	 * Integer.MAX_VALUE here means finished, and every later event is dropped.
	 */
	public int sequence = 0;
	public final Host eventSink;
	public final StartupDelegate errorHandler;
	public final TaskExecutor executor;
	public final boolean queued;
	public final long timeoutMillis;
	public volatile ResponseQueue responseQueue;
	/**
	 * True while 234 is processing a queued response, so that a new queued 249 does not submit
	 * another TimeoutTask.
	 */
	public volatile boolean dispatching;
	public PendingEvent pendingEvent;
	public volatile TimeoutTask timeoutTask;
	/**
	 * Wall-clock millisecond limit used by dispatchEvent to drop events that arrive too close
	 * together.
	 */
	public volatile long deadline = 0;
	public volatile boolean busy;
	
	public boolean errored = false;

	public EventProcessor(Listener listener, Host eventSink,
				  StartupDelegate errorHandler, AppConfig config, boolean queued,
				  long timeoutMillis, AbstractRecordStore recordStore, CloseHandler closeHandler) throws Exception {

		super();
		this.queued = queued;
		this.timeoutMillis = timeoutMillis;
		this.executor = config.getExecutor();
		this.config = config;
		this.recordStore = recordStore;
		this.closeHandler = closeHandler;
		this.listener = listener;
		this.eventSink = eventSink;
		this.errorHandler = errorHandler;
		this.tracker = new Registry();
		this.responseQueue = new ResponseQueue();
		this.dispatching = false;
		this.busy = false;
	}

	/**
	 * Dispatches an event to this
	 * @param sequenceNumber
	 * @param eventId
	 * @param data
	 * @return 0 = ignored, 1 = handle/schedule,
	 * -1 = explicit err: id collision, -2 = bad caller,
	 * -3 = bad req
	 */
	@Override
	public int dispatchEvent(int sequenceNumber, int eventId, ControllerEvent data) {
		// Set by onFinished or by the closing event 252.
		if (sequence == Integer.MAX_VALUE) {
			return 0;
		}

		if (needsTimeout(eventId)) {
			long now = System.currentTimeMillis();
			// If the earlier deadline has not yet passed, the event is dropped, but the deadline
			// still moves forward. For example, with timeoutMillis 500, an event at 1000 sets the
			// deadline to 1500. An event at 1200 is then dropped and moves the deadline to 1700.
			boolean expired = deadline >= now;
			deadline = now + timeoutMillis;
			if (expired) {
				return 0;
			}
		}

		switch (eventId) {

			case 249:
				if (data != null && data.getData() != null && data.getData() instanceof ExternalEventData) {
					ExternalEventData e = (ExternalEventData) data.getData();
					long requestId = e.requestId;

					// An untracked id gets a configured code rather than one of -1 to -3.
					if (!tracker.isTracked(requestId)) {
						return config.getDroppedResponseErrorCode();
					}

					// Mode 0 marks the id in use while it runs, so a second mode 0 response for
					// the same id arriving meanwhile gets -1. Mode 1 runs directly. Any other mode
					// is queued for 234 to process.
					if (e.mode == 0) {
						// short cut, quick process event
						//	since response already queued
						if (tracker.isInUseById(requestId)) {
							return -1;
						}

						tracker.setInUseById(requestId);
						processEvent(sequenceNumber, eventId, data);
						tracker.clearInUseById(requestId);
					} else if (e.mode == 1) {
						processEvent(sequenceNumber, eventId, data);
					} else {
						responseQueue.enqueue(e);
						if (!dispatching) {
							timeoutTask = new TimeoutTask(sequence, this, 0);
							executor.submit(timeoutTask);
						}
					}

					return 1;
				}
				// Returned when data is missing or is not ExternalEventData.
				return -3;
			// Each 234 processes at most one queued response as a 249 event, then resubmits a
			// TimeoutTask with 100 while items remain.
			case 234:
				if (timeoutTask != null) {
					this.timeoutTask.cancel();
					timeoutTask = null;
				}

				if (!dispatching && responseQueue.hasItems()) {
					ExternalEventData nxt = responseQueue.pollFirst();
					dispatching = true;
					processEvent(sequenceNumber, 249, new EventMessage(nxt));
					dispatching = false;
				}

				if (responseQueue.hasItems()) {
					timeoutTask = new TimeoutTask(sequence, this, 100);
					executor.submit(timeoutTask);
				}
				return 1;
		}

		if (queued) {

			// everything except 235/236 and plain 244 changes goes through the executor
			boolean deferEvent = true;
			switch (eventId) {
				case 235:
				case 236:
					deferEvent = false;
					break;
				case 244:
					deferEvent = false;

					if (data != null) {
						Object obj = data.getData();

						// Trigger values outside 1 to 3 become 0. Only 2 and 3 are deferred. For
						// example, trigger 1 runs inline, and so does a 244 carrying other data.
						if (obj != null && obj instanceof ScreenValueChangeData) {
							byte evt = ((ScreenValueChangeData) obj).onScreenValueChangeEventTrigger;
							if (evt != 1 &&
									evt != 2
									&& evt != 3) {
								evt = 0;
							}
							deferEvent = !(evt != 2 && evt != 3);
						}
					}
					break;
			}
			if (deferEvent) {
				scheduleEvent(sequenceNumber, eventId, data, 0);
				return 1;
			}
		}

		// Inline events tagged with an older sequence are dropped and return 0.
		if (sequenceNumber != sequence) {
			return 0;
		}

		processEvent(sequenceNumber, eventId, data);
		return 1;
	}

	/**
	 * indicate to caller that event might have been
	 * dropped
	 */
	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public synchronized void postEvent(int sequenceNumber, int eventId) {
		if (eventId == 0) {
			return;
		}

		try {
			// The screen manager's current state is used as the event data.
			processEvent(sequenceNumber, eventId, ((ScreenManager) eventSink).getState());
		} catch (Exception e) {
			reportError(eventId, null, e);
		}
	}

	@Override
	public synchronized int getSequence() {
		return sequence;
	}

	@Override
	public void onFinished() {
		sequence = Integer.MAX_VALUE;
	}

	@Override
	public synchronized void processEvent(int sequenceNumber, int eventId, ControllerEvent data) {
		// Id 0 does not touch the state machine. needsTimeout(0) is true, so it only refreshes the
		// deadline and ends the call.
		if (eventId == 0) {
			if (needsTimeout(eventId)) {
				deadline = System.currentTimeMillis() + timeoutMillis;
			}
			eventSink.callEnded();
			return;
		}

		try {
			if (sequence == Integer.MAX_VALUE) {
				return;
			}

			// 249 and 234 wait until no other such event is running; all listed events mark busy
			switch (eventId) {
				case 249:
				case 234:
					// wait releases the monitor so that other synchronized calls can finish the
					// running event and clear busy. It polls every 50 ms, and interrupts are
					// swallowed.
					while (busy) {
						try {
							wait(50);
						} catch (InterruptedException ex) {
						}
					}
					busy = true;
					break;
				case 235:
				case 236:
				case 244:
					busy = true;
					break;
			}

			if (currentState != null && currentState.isBlocking()) {
				eventSink.callStarted();
			}

			// After an error, any event just advances sequence and finishes the listener until
			// resume clears errored.
			if (errored) {
				sequence++;
				listener.onFinished();
				return;
			}

			if (currentState == null) {
				return;
			}

			// Ids of 250 and above pass even when stale.
			if (eventId < 250) {
				if (sequence != sequenceNumber && !currentState.isInterruptible()) {
					return;	//only handle trigger and cancel events when old sequence
				}
			}
			
			// A 249 response leaves the scheduled pending event in place; every other event
			// cancels it.
			if(eventId!=249) {
				cancelPending();
			}

			updateLock(currentState.getLockRequest());
			ControllerState nxt = currentState.onAction(eventId, data);
			// 252 runs transition in refresh-only mode, so no screen is opened and no timeouts are
			// scheduled, then finishes.
			boolean closing = (eventId == 252);
			transition(nxt, closing);
			releaseLock();
			if (closing) {
				sequence = Integer.MAX_VALUE;
				listener.onFinished();
			}
		} catch (Exception e) 	{
			reportError(eventId, data, e);
		} finally {
			// This runs on every exit, including early returns. callEnded is called even when
			// callStarted was skipped for a non-blocking state.
			if (needsTimeout(eventId)) {
				deadline = System.currentTimeMillis() + timeoutMillis;
			}
			eventSink.callEnded();
		}

	}

	@Override
	public void trackRequest(long requestId) {
		tracker.trackRequestById(requestId);
	}

	@Override
	public void scheduleEvent(int sequenceNumber, int eventId, ControllerEvent data, int delayMillis) {
		if (eventId == 0) {
			return;
		}

		PendingEvent evt = new PendingEvent(sequenceNumber, this, delayMillis, eventId, data);
		cancelPending();
		pendingEvent = evt;
		executor.submit(evt);
	}

	@Override
	public void untrackRequest(long requestId) {
		tracker.untrackRequestById(requestId);
	}

	/**
	 * The close handler runs before the screen opens. A priority of 0 opens no screen. A failure
	 * is wrapped with code 3.
	 */
	public final void deliverState(ControllerState nxt) {
		if (closeHandler != null) {
			closeHandler.close();
		}

		int evt = nxt.getPriority();
		Model model = nxt.getHandler();

		if (evt != 0) {
			try {
				((ScreenManager) eventSink).openScreen(sequence, evt, model, this);
			} catch (Exception e) {
				throw new AppException((short) 3, evt + "/" + model, e, (byte) 4);
			}
		}
	}

	public final void transition(ControllerState nxt, boolean refreshOnly) {
		try {
			while (nxt != null) {
				if (nxt == currentState) {
					ControllerState tmp = currentState;
					Sequenced event = tmp.getNestedState();

					// Staying on the same state: a cancellable state drops its pending event and,
					// unless refreshOnly, posts its nested state or clears busy, then reschedules
					// timeouts.
					if (tmp.isCancellable()) {
						cancelPending();
						if (!refreshOnly) {
							if (event != null) {
								((ScreenManager) eventSink).post(event, this);
							} else {
								busy = false;
							}
							scheduleNextPriority();
						}
					} else {
						busy = false;
					}
					return;
				}

				if (nxt == currentState) {
					return;	//short-cutting loop
				}

				// Leaving a state releases it and discards its busy flag, timeout task and queued
				// responses. It then bumps sequence so events tagged for the old state are
				// dropped.
				if (currentState != null) {
					currentState.release();
				}
				busy = false;
				if (timeoutTask != null) {
					timeoutTask.cancel();
					timeoutTask = null;
				}
				responseQueue.clear();
				currentState = nxt;
				cancelPending();

				sequence++;

				// A true value begins a record store transaction, false commits any held one, and
				// null leaves it unchanged.
				updateLock(currentState.isVisible());

				// An idle state forgets every tracked request.
				if (currentState.isIdle()) {
					tracker.reset();
				}

				ControllerState next = currentState.advance();

				// A state that advances to itself has settled. One that advances to another state
				// loops again. A null result exits the loop and schedules the last state's
				// timeouts.
				if (next == currentState) {
					//Auto release state; no user interaction
					if (!refreshOnly) {
						deliverState(currentState);
						scheduleNextPriority();
					}
					return;
				}

				nxt = next;
			}
			scheduleNextPriority();
		} catch (Exception e) {
			// Wraps any failure with code 2 and the text of both states.
			throw new AppException((short) 2, nxt + "/" + currentState, e, (byte) 4);
		}
	}

	/**
	 * Picks the smallest non-null timeout, with ties going to the lowest index, and maps index i
	 * to event 230+i. For example, {null, 300, 50} schedules event 232 after 50 ms. A value of 0
	 * or below is posted at once.
	 */
	public final void scheduleNextPriority() {
		Integer[] priorities = currentState.getTimeouts();
		if (priorities != null) {
			int priority = Integer.MAX_VALUE;
			int pick = -1;
			for (int i = 0; i < priorities.length; i++) {
				if (priorities[i] != null && priorities[i] < priority) {
					pick = i;
					priority = priorities[i];
				}
			}

			if (pick >= 0) {
				int eventId = pick + 230;
				if (priority > 0) {
					PendingEvent evt = new PendingEvent(sequence, this, priority, eventId, null);
					cancelPending();
					pendingEvent = evt;
					executor.submit(evt);
				} else {
					postEvent(sequence, eventId);
				}
			}
		}
	}

	/**
	 * At most one pending event is kept; each new one replaces and cancels the previous.
	 */
	public final void cancelPending() {
		if (pendingEvent != null) {
			pendingEvent.cancel();
			pendingEvent = null;
		}
	}

	public final void releaseLock() throws Exception {
		if (holdingLock) {
			recordStore.commitTransaction();
			holdingLock = false;
		}
	}

	public final void reportError(int eventId, Object data, Exception e) {
		try {
			// Uncommitted work is rolled back, and rollback failures are ignored.
			if (holdingLock) {
				recordStore.rollbackTransaction();
				holdingLock = false;
			}
		} catch (Exception ee) {
		}

		if (errorHandler != null) {
			errorHandler.reportException(new AppException((short) 2, "State: " + currentState, e, (byte) 4));
		}

		cancelPending();

		// The first error opens an error screen, with id 9999 and sequence -1. A further error
		// before resume finishes the listener instead.
		if (errored) {
			listener.onFinished();
		} else {
			errored = true;
			ErrorInfo err = null;
			if (e instanceof AppException) {
				err = new ErrorInfo((AppException) e);
			} else {
				err = new ErrorInfo("ERR000", e.getClass().toString(), e.getMessage());
			}
			err.title = "Error";

			String msg = "Event: " + eventId;
			String detail = "State: " + currentState;
			err.message = msg;
			err.note = detail;
			err.addMessage("state=" + currentState + " " + (currentState != null ? currentState.getClass().toString() : null));
			err.addMessage("evtID=" + eventId);

			if (data != null) {
				err.addMessage("data=" + data.getClass().getName());
			}

			((ScreenManager) eventSink).openScreen(-1, 9999, err, this);
		}
	}

	public final void updateLock(Boolean locked) throws Exception {
		if (locked != null) {
			if ((boolean) locked) {
				if (!holdingLock) {
					recordStore.beginTransaction();
					holdingLock = true;
				}
			} else {
				releaseLock();
			}
		}
	}

	/**
	 * Clears errored and re-enters the machine at nxt. A failure is reported as event 251.
	 */
	public synchronized void resume(ControllerState nxt) {
		try {
			errored = false;
			transition(nxt, false);
			releaseLock();
		} catch (Exception e) {
			reportError(251, nxt, e);
		}
	}

	/**
	 * Whether the event pushes the throttling deadline forward.
	 * @param eventId
	 * @return false for 234, 235, 236, 244 and 249
	 */
	public final boolean needsTimeout(int eventId) {
		switch (eventId) {
			case 235:
			case 236:
			case 249:
			case 244:
			case 234:
				return false;

		}
		return true;
	}

}
