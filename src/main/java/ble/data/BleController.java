/*
 * Holds the BLE state and the BleClient role in one shared object. shared creates it lazily under
 * the class lock, and Holder.instance takes whatever shared returns on first use. connect checks
 * the device and the adapter, then hands the work to the pool's DeviceConnection for that device.
 * getConnectState and disconnectAllDevices go through the same pool.
 */
package ble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.ble.BleClient;
import app.client.ClientProxy;

import ble.DescriptionException;
import ble.callback.GattListener;
import ble.connection.ConnectionPool;
import ble.connection.DeviceConnection;
import ble.scan.ScanRule;

import com.clj.fastble.data.BleDevice;

/**
 * The BLE manager of the app (adapter, scan rule, open connections) and the client of the
 * scripts' BLE commands in one: ConnectionManager creates it as instance, the BLE classes reach it
 * as Holder.instance, and both are the same object.
 */
public class BleController extends BleClient {

    public static BleController instance;

    public static class Holder {
        public static final BleController instance = BleController.shared();
    }

    public static synchronized BleController shared() {
        if (BleController.instance == null) {
            BleController.instance = new BleController();
        }
        return BleController.instance;
    }

    public Context context;
    /**
     * The default adapter is null on a device without Bluetooth, and isBluetoothEnabled treats
     * that as switched off.
     */
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final ConnectionPool connectionPool = new ConnectionPool();
    public ScanRule scanRuleConfig = new ScanRule();

    public BleController() {
        super(ClientProxy.getInstance().host);
        // context starts as the inherited activity until init replaces it with the application
        // context.
        context = activity;
    }

    public void init(Context context) {
        // A null context keeps the current one; the adapter is fetched again either way.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens a GATT connection to the device; the listener hears how it goes.
     */
    public BluetoothGatt connect(BleDevice device, GattListener listener) {
        if (device == null || device.device == null) {
            // The checks run in this order, and each failure is reported to the listener
            // synchronously with a null return.
            listener.onConnectFail(device, new DescriptionException("Not Found Device Exception Occurred!"));
            return null;
        }
        if (!isBluetoothEnabled()) {
            listener.onConnectFail(device, new DescriptionException("BlueTooth not enable!"));
            return null;
        }
        // obtain creates the pool entry before connecting, and DeviceConnection removes it again
        // if the connection fails.
        return connectionPool.obtain(device).connect(context, listener);
    }

    /**
     * One of BluetoothProfile's connection states.
     */
    public int getConnectState(BleDevice device) {
        DeviceConnection connection = connectionPool.getConnection(device);
        // Ended connections leave the pool, so a device with no entry reads as disconnected.
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void disconnectAllDevices() {
        // Only starts the disconnects; each entry leaves the pool when its callback reports the
        // drop.
        connectionPool.disconnectAll();
    }
}
