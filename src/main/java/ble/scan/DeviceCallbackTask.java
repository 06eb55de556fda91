/*
 * A Runnable that delivers one found device to the callback's onScanning, so a handler can post
 * the event to its own thread.
 */
package ble.scan;

import com.clj.fastble.data.BleDevice;

public class DeviceCallbackTask implements Runnable {
    public final ScanCallback callback;

    public final BleDevice device;

    public DeviceCallbackTask(ScanCallback callback, BleDevice device) {
        this.callback = callback;
        this.device = device;
    }

    public void run() {
        this.callback.onScanning(this.device);
    }
}
