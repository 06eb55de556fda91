/*
 * Two scan states, idle and scanning; the int passed to each is not kept.
 */
package app.scan;

public enum ScanState {
	STATE_IDLE(-1), STATE_SCANNING(1);

	private ScanState(int flagState) {
	}
}
