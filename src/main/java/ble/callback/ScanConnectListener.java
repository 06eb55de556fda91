/*
 * An empty onDeviceFound ignores individual sightings; only the one device given to onScanFinished
 * matters, and the connection callbacks follow from there.
 */
package ble.callback;

import com.clj.fastble.data.BleDevice;

import ble.listener.ScanEventListener;

/**
 * Listener of a scan that connects to the first matching device when it finishes.
 */
public abstract class ScanConnectListener extends GattListener implements ScanEventListener {

    public abstract void onScanFinished(BleDevice scanResult);

    @Override
    public void onDeviceFound(BleDevice bleDevice) {
    }
}
