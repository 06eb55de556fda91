/*
 * Receives connection events for one client and turns connect, disconnect and state-change events
 * into JSON replies sent through the client under its callbackId, which ScanAndConnectTask sets to
 * the request id before connecting. Each handler except the failure path first stores the given
 * GATT handle on the shared client, so later service discovery and write tasks use the latest one.
 * Failures go to reportError instead of a reply.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import ble.BleException;
import ble.callback.GattListener;

import com.clj.fastble.data.BleDevice;

import org.json.JSONObject;

public class ConnectCallback extends GattListener {
    public final BleClient owner;

    public ConnectCallback(BleClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        Log.i("BLE_TAG", "onConnectFail");
        owner.reportError(new Exception(exception.description));
    }


    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
        Log.i("BLE_TAG", "onConnectSuccess(), Connection status = " + status);
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        JSONObject resultJSON = BleClient.buildDeviceJson(client, "connectedToDevice");
        client.respond(resultJSON, client.callbackId);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int state) {
        Log.i("BLE_TAG", "Disconnected, isActiveDisConnected = " + isActiveDisConnected + " status = " + state);
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        // A disconnect replies under the same connectedToDevice key as a successful connect, but
        // it is built by buildJson with 0 rather than by buildDeviceJson.
        JSONObject resultJSON = this.owner.buildJson("connectedToDevice", 0);
        client.respond(resultJSON, client.callbackId);
    }

    @Override
    public void onStartConnect() {
        Log.i("BLE_TAG", "onStartConnect");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int state, int newState) {
        super.onConnectionStateChange(bluetoothGatt, state, newState);
        Log.i("BLE_TAG", "onConnectionStateChange, newState = " + newState + ", status = " + state);
        BleClient client = owner;
        client.gatt = bluetoothGatt;
        JSONObject resultObj = BleClient.buildDeviceJson(client, "device");
        client.respond(resultObj, client.callbackId);
    }
}
