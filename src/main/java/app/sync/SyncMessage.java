/*
 * Holds one message of a finished round: a kind byte and its text, both fixed once built.
 */
package app.sync;

/**
 * A message of a sync round, shown when the round is done: its kind (the server's notification
 * code, or 1 for the client's own) and its text.
 */
public class SyncMessage {

	public final byte kind;
	public final String text;

	public SyncMessage(byte kind, String text) {
		this.kind = kind;
		this.text = text;
	}
}
