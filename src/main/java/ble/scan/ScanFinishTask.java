/*
 * A Runnable that passes the callback's scanResults, read at run time, to onScanFinished.
 */
package ble.scan;

public class ScanFinishTask implements Runnable {
    public final ScanCallback callback;

    public ScanFinishTask(ScanCallback callback) {
        this.callback = callback;
    }

    public void run() {
        this.callback.onScanFinished(this.callback.scanResults);
    }
}
