/*
 * Holds a scan mode set at construction and an enabled flag that starts false.
 */
package app.scan;

public class ScanOptions {
	public boolean enabled;

	public int mode;

	public ScanOptions(int mode) {
		this.mode = mode;
	}
}
