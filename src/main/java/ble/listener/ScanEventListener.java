/*
 * onScanStarted reports whether scanning began; onScanning carries the filtered devices, and
 * onDeviceFound every device the adapter reports.
 */
package ble.listener;

import com.clj.fastble.data.BleDevice;

/**
 * Told by the BleScanner when a scan starts, when a device passes its filters and when the adapter
 * reports any device.
 */
public interface ScanEventListener {
    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

    void onDeviceFound(BleDevice bleDevice);
}
