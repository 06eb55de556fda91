/*
 * Disconnects BLE devices for a client: every device when no address is stored, otherwise just the
 * connected device whose MAC equals the stored address. The client's pending device list is
 * emptied in both cases. In the single-device path it first prunes the shared connection pool of
 * entries that are not in the connected state and copies the remaining devices while holding the
 * pool's lock. It then searches that copy outside the lock.
 */
package app.ble;

import android.util.Log;

import app.util3.StringUtils2;

import ble.connection.ConnectionPool;
import ble.connection.DeviceConnection;
import ble.data.BleController;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DisconnectTask implements Runnable {
    public final BleClient owner;

    public DisconnectTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BleClient client = owner;
        Log.i("BLE_TAG", "disconnectDevice: " + client.deviceAddress);
        // Without a stored address every device is disconnected; with one, only that device.
        if (!StringUtils2.isValid(client.deviceAddress)) {
            BleController.Holder.instance.disconnectAllDevices();
        } else {
            ConnectionPool pool = BleController.Holder.instance.connectionPool;
            List<BleDevice> connectedDevices = null;
            if (pool != null) {
                synchronized (pool) {
                    // Drop connections that are no longer in the connected state (2)
                    List<DeviceConnection> connections = pool.getConnections();
                    for (int i = 0; i < connections.size(); i++) {
                        DeviceConnection connection = connections.get(i);
                        if (BleController.Holder.instance.getConnectState(connection.device) != 2) {
                            pool.removeConnection(connection);
                        }
                    }
                    connectedDevices = new ArrayList<>();
                    // The snapshot is built under the same lock as the pruning, so it holds only
                    // connections that passed the state check.
                    for (DeviceConnection connection : pool.getConnections()) {
                        if (connection != null) {
                            connectedDevices.add(connection.device);
                        }
                    }
                }
            }
            if (connectedDevices != null) {
                Iterator<BleDevice> iterator = connectedDevices.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    BleDevice next = iterator.next();
                    // For example, with connected devices A and X and stored address X, only X
                    // matches; the loop breaks after the first match, so at most one device is
                    // disconnected.
                    if (next.getMac().equals(client.deviceAddress)) {
                        // The pool is fetched and locked again and the key is rechecked, because
                        // the connection may have left the pool since the snapshot was taken.
                        ConnectionPool currentPool = BleController.Holder.instance.connectionPool;
                        if (currentPool != null) {
                            synchronized (currentPool) {
                                if (currentPool.connectionMap.containsKey(next.getKey())) {
                                    currentPool.getConnection(next).disconnect();
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        client.pendingDevices.clear();
    }
}
