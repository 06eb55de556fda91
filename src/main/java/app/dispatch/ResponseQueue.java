/*
 * First-in, first-out queue of external event responses, with every method synchronized on the
 * queue.
 */
package app.dispatch;

import java.util.LinkedList;

/**
 * External event responses waiting to be handled one at a time.
 */
public class ResponseQueue {

	public final LinkedList<ExternalEventData> items = new LinkedList<ExternalEventData>();

	public synchronized void enqueue(ExternalEventData data) {
		this.items.addLast(data);
	}

	public synchronized boolean hasItems() {
		return !this.items.isEmpty();
	}

	public synchronized ExternalEventData pollFirst() {
		// Returns null when the queue is empty.
		return this.items.pollFirst();
	}

	public synchronized void clear() {
		this.items.clear();
	}
}
