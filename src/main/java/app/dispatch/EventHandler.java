package app.dispatch;

/**
 * The interface for event handlers to blocking ops and interact
 * with internals of this event processing system.
 *
 */

public interface EventHandler {
	void scheduleEvent(int sequenceNumber, int eventId, ControllerEvent data, int delayMillis);
	
	void postEvent(int sequenceNumber, int eventId);
	
	/**
	 * Returns 0 when ignored, 1 when handled or scheduled, and a negative code when rejected.
	 */
	int dispatchEvent(int sequenceNumber, int eventId, ControllerEvent data);
	
	void processEvent(int sequenceNumber, int eventId, ControllerEvent data);
	
	int getSequence();

	/**
	 * indicate to caller that event might have been
	 * dropped
	 */
	boolean isBusy();

	void trackRequest(long requestId);
	
	void untrackRequest(long requestId);
}
