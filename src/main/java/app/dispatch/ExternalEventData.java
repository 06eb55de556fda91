/*
 * Mutable fields filled from one external event response.
 */
package app.dispatch;

/**
 * The response to an external event request: mode 0 and 1 are handled at once, others queued.
 */
public class ExternalEventData {

	public long requestId;
	public int mode;
	public long eventKey;
	public String jsonData;
}
