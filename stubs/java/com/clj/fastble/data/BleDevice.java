/*
 * Stand-in for FastBle's BleDevice (com.clj.fastble.data, not served here): one Bluetooth LE
 * device seen by a scan, with the strength and advertisement of that sighting.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    public final BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;
    public long timestamp;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /**
     * The key under which the connections of this device are kept: its address.
     */
    public String getKey() {
        // FastBle's getKey joins the device name and address; this stub returns the address alone.
        return getMac();
    }
}
