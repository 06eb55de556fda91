/*
 * Handles the scan-then-connect flow for the client. Starting a scan clears the shared device map,
 * and the device given at scan end is stored in it. Connect, disconnect and state-change events
 * become JSON replies under callbackId. Before each reply the given GATT handle is stored on the
 * client, so later service and write tasks use it. Connection failures go to reportError, and
 * scanning progress is only logged, so devices are not added one by one as in ScanCallback.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import ble.BleException;
import ble.callback.ScanConnectListener;

import com.clj.fastble.data.BleDevice;

import org.json.JSONObject;

public class ScanConnectCallback extends ScanConnectListener {
    public final BleClient owner;

    public ScanConnectCallback(BleClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        Log.i("BLE_TAG", "onScanning");
    }

    @Override
    public void onScanStarted(boolean success) {
        Log.i("BLE_TAG", "onScanStarted");
        // Clearing here means a direct connect in ScanAndConnectTask can no longer find devices
        // from an earlier scan.
        owner._bleDevicesMap.clear();
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        Log.i("BLE_TAG", "onConnectFail");
        owner.reportError(new Exception(exception.description));
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
        Log.i("BLE_TAG", "onConnectSuccess");
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        JSONObject resultJSON;
        resultJSON = BleClient.buildDeviceJson(client, "connectedToDevice");
        client.respond(resultJSON, client.callbackId);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int state) {
        Log.i("BLE_TAG", "onDisConnected, isActiveDisConnected = " + isActiveDisConnected + " status = " + state);
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        // The disconnect reply reuses the connectedToDevice key, built with buildJson and 0
        // instead of buildDeviceJson.
        JSONObject resultJSON = this.owner.buildJson("connectedToDevice", 0);
        client.respond(resultJSON, client.callbackId);
    }

    @Override
    public void onStartConnect() {
        Log.i("BLE_TAG", "onStartConnect");
    }

    @Override
    public void onScanFinished(BleDevice bleDevice) {
        Log.i("BLE_TAG", "onScanFinished");
        // Adds only the single device given when the scan finishes; a scan that found none gives null.
        if (bleDevice != null) this.owner._bleDevicesMap.put(bleDevice.getMac(), bleDevice);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int state, int newState) {
        // The base handler runs before the client's gatt is replaced and the reply is sent.
        super.onConnectionStateChange(bluetoothGatt, state, newState);
        Log.i("BLE_TAG", "onConnectionStateChange, newState = " + newState + ", status = " + state);
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        JSONObject resultObj = BleClient.buildDeviceJson(client, "device");
        client.respond(resultObj, client.callbackId);
    }
}
