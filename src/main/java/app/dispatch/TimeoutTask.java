/*
 * Delayed task that posts event 234 with no data, under the sequence number it was created with.
 */
package app.dispatch;

/**
 * Drains the next queued external event response (event 234) after a delay, unless cancelled.
 */
public class TimeoutTask implements Task {

	public final int sequenceNumber;
	public final EventProcessor processor;
	public final int delayMillis;
	/**
	 * Volatile, so a cancel made from another thread is seen after the sleep.
	 */
	public volatile boolean cancelled = false;

	public TimeoutTask(int sequenceNumber, EventProcessor processor, int delayMillis) {
		this.sequenceNumber = sequenceNumber;
		this.processor = processor;
		this.delayMillis = delayMillis;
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
				return;
			}
		}
		if (!this.cancelled) {
			// Sent through dispatchEvent, not through processEvent as PendingEvent does.
			this.processor.dispatchEvent(this.sequenceNumber, 234, null);
		}
	}
}
