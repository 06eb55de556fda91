/*
 * A single hook that releases what a previous screen left open.
 */
package app.close;

/**
 * Closes what the previous screen left open before the next one is delivered.
 */
public interface CloseHandler {

	void close();
}
