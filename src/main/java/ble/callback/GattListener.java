/*
 * Extends BluetoothGattCallback, so DeviceConnection first forwards every raw state change to it.
 * It then reports onStartConnect before connecting, and later onConnectSuccess once services are
 * discovered, onConnectFail, or onDisConnected after a connection that had succeeded.
 */
package ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.data.BleDevice;

import ble.BleException;

/**
 * Listener of one GATT connection: its start, its failure, its success and its end. Raw state
 * changes arrive through BluetoothGattCallback.onConnectionStateChange.
 */
public abstract class GattListener extends BluetoothGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
