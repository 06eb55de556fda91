/*
 * Delayed event task: run sleeps, then hands the event to the processor unless it was cancelled.
 */
package app.dispatch;

/**
 * An event that is handed to the processor after a delay, unless cancelled first.
 */
public class PendingEvent implements Task {

	public final int sequenceNumber;
	public final EventProcessor processor;
	public final int delayMillis;
	public final int eventId;
	public final ControllerEvent data;
	/**
	 * Volatile, so a cancel made from another thread is seen after the sleep.
	 */
	public volatile boolean cancelled = false;

	public PendingEvent(int sequenceNumber, EventProcessor processor, int delayMillis, int eventId,
			ControllerEvent data) {
		this.sequenceNumber = sequenceNumber;
		this.processor = processor;
		this.delayMillis = delayMillis;
		this.eventId = eventId;
		this.data = data;
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		if (this.delayMillis > 0) {
			try {
				Thread.sleep(this.delayMillis);
			} catch (InterruptedException e) {
				// An interrupted sleep drops the event.
				return;
			}
		}
		// Cancelling after this check cannot stop the event.
		if (!this.cancelled) {
			this.processor.processEvent(this.sequenceNumber, this.eventId, this.data);
		}
	}
}
