/*
 * Keeps at most one DeviceConnection per device key. obtain creates one on demand, and
 * removeConnection drops it when the connection reports that it ended. All map access is
 * synchronized on the pool; disconnectAll works on a copy, because disconnect callbacks may remove
 * entries while it loops.
 */
package ble.connection;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The open GATT connections, one per device, by the device's key. Callers that read more than
 * once lock the pool.
 */
public class ConnectionPool {

    /**
     * Insertion order is kept, so getConnections and disconnectAll list devices in the order they
     * were first obtained.
     */
    public final Map<String, DeviceConnection> connectionMap = new LinkedHashMap<>();

    public synchronized DeviceConnection obtain(BleDevice device) {
        DeviceConnection connection = connectionMap.get(device.getKey());
        if (connection == null) {
            connection = new DeviceConnection(device, this);
            connectionMap.put(device.getKey(), connection);
        }
        return connection;
    }

    public synchronized DeviceConnection getConnection(BleDevice device) {
        return device == null ? null : connectionMap.get(device.getKey());
    }

    public synchronized DeviceConnection getConnection(String key) {
        return key == null ? null : connectionMap.get(key);
    }

    public synchronized void removeConnection(DeviceConnection connection) {
        // Removes the entry only if the key still maps to this very object, so an ended connection
        // cannot drop a newer one for the same device.
        if (connectionMap.get(connection.device.getKey()) == connection) {
            connectionMap.remove(connection.device.getKey());
        }
    }

    /**
     * A copy of the connections, so callers may remove while they walk it.
     */
    public synchronized List<DeviceConnection> getConnections() {
        return new ArrayList<>(connectionMap.values());
    }

    public void disconnectAll() {
        for (DeviceConnection connection : getConnections()) {
            connection.disconnect();
        }
    }
}
