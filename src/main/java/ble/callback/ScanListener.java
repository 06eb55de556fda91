/*
 * onDeviceFound forwards each device to onLeScan, which does nothing unless overridden; subclasses
 * must at least handle onScanFinished with the full list.
 */
package ble.callback;

import com.clj.fastble.data.BleDevice;

import ble.listener.ScanEventListener;

import java.util.List;

/**
 * Listener of a plain scan: each matching device, every raw sighting and the list at the end.
 */
public abstract class ScanListener implements ScanEventListener {

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public void onLeScan(BleDevice bleDevice) {
    }

    @Override
    public void onDeviceFound(BleDevice bleDevice) {
        onLeScan(bleDevice);
    }
}
