/*
 * Drives one device's GATT link and routes its callbacks. connect stores the GattListener and
 * opens the link. On STATE_CONNECTED the inner callback requests service discovery, and it reports
 * success and sets connected only after discovery succeeds. On STATE_DISCONNECTED it leaves the
 * pool, closes the GATT object and reports either a disconnect or a failed connect. read and
 * setNotify register listeners by characteristic UUID before each request is issued, and the
 * matching callbacks look them up there.
 */
package ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.clj.fastble.data.BleDevice;

import ble.DescriptionException;
import ble.GattConnectException;
import ble.GattStatusException;
import ble.callback.GattListener;
import ble.callback.NotifyListener;
import ble.callback.ReadListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT connection to one device. Its callback follows the connection state, discovers the
 * services once connected, and hands reads and notifications to the listeners of their
 * characteristic.
 */
public class DeviceConnection {

    /**
     * The descriptor through which a client switches notifications of a characteristic on and off.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BleDevice device;
    public final ConnectionPool pool;
    public BluetoothGatt gatt;
    public GattListener listener;
    /**
     * Volatile because the GATT callback writes it on a Bluetooth thread while getConnectState may
     * read it from another thread.
     */
    public volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * True only between a successful service discovery and the next disconnect; it decides whether
     * a drop is reported as a disconnect or as a failed connect.
     */
    public boolean connected;
    /**
     * Set by disconnect so that the following disconnect report tells the listener the app ended
     * the link itself; connect clears it.
     */
    public boolean activeDisconnect;
    /**
     * Both maps are keyed by characteristic UUID alone, so equal characteristic UUIDs in different
     * services share one entry.
     */
    public final Map<UUID, NotifyListener> notifyListeners = new HashMap<>();
    public final Map<UUID, ReadListener> readListeners = new HashMap<>();

    public DeviceConnection(BleDevice device, ConnectionPool pool) {
        this.device = device;
        this.pool = pool;
    }

    public final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // The raw state is recorded and forwarded before any handling, so the listener sees
            // every transition.
            state = newState;
            if (listener != null) {
                listener.onConnectionStateChange(bluetoothGatt, status, newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Success is not reported here; it waits for onServicesDiscovered, so the listener
                // can use the services at once.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The connection leaves the pool before the GATT object is closed, so a later
                // obtain for this device builds a fresh connection.
                pool.removeConnection(DeviceConnection.this);
                bluetoothGatt.close();
                if (listener != null) {
                    // A drop before discovery succeeded counts as a failed connect, with the
                    // status wrapped in a GattConnectException.
                    if (connected) {
                        listener.onDisConnected(activeDisconnect, device, bluetoothGatt, status);
                    } else {
                        listener.onConnectFail(device, new GattConnectException(bluetoothGatt, status));
                    }
                }
                // Reset after reporting, so a reconnect starts as not connected.
                connected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            // Without a listener the discovery result is ignored, so connected stays false and a
            // later drop is reported to no one.
            if (listener == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                listener.onConnectSuccess(device, bluetoothGatt, status);
            } else {
                // A failed discovery tears the link down here, setting state directly instead of
                // waiting for a state callback.
                state = BluetoothProfile.STATE_DISCONNECTED;
                pool.removeConnection(DeviceConnection.this);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                listener.onConnectFail(device, new GattStatusException(status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Looked up without removal, so every notification of the characteristic goes to the
            // same listener.
            NotifyListener notify = notifyListeners.get(characteristic.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Removed so that each listener answers one read; a second read of the same UUID
            // issued before the first answer replaces the first listener.
            ReadListener read = readListeners.remove(characteristic.getUuid());
            if (read == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                read.onReadSuccess(characteristic.getValue());
            } else {
                read.onReadFailure(new GattStatusException(status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            // Keyed by the owning characteristic; when notifications are switched off the listener
            // is already gone, so no callback follows.
            NotifyListener notify = notifyListeners.get(descriptor.getCharacteristic().getUuid());
            if (notify == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notify.onNotifyFailure(new GattStatusException(status));
            }
        }
    };

    /**
     * Opens the connection; a device that is connected already is reported connected at once.
     */
    public BluetoothGatt connect(Context context, GattListener gattListener) {
        listener = gattListener;
        // An open, discovered link is reused: the new listener gets success at once and no second
        // connection is made.
        if (connected && gatt != null) {
            gattListener.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS);
            return gatt;
        }
        activeDisconnect = false;
        state = BluetoothProfile.STATE_CONNECTING;
        gattListener.onStartConnect();
        // With autoConnect false, a direct connection attempt is made instead of waiting for the
        // device to come into range.
        gatt = device.device.connectGatt(context, false, callback);
        // connectGatt can return null; the failure is then reported synchronously and the entry
        // leaves the pool.
        if (gatt == null) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            pool.removeConnection(this);
            gattListener.onConnectFail(device, new DescriptionException("GATT connection could not be opened"));
        }
        return gatt;
    }

    public void disconnect() {
        // The flag is set first so that the disconnect callback reports an active disconnect;
        // without a gatt, nothing else happens.
        activeDisconnect = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public final BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
        // Returns null when no GATT object exists yet or the service is missing, for instance
        // before discovery; a missing characteristic also yields null. Malformed UUID strings make
        // UUID.fromString throw IllegalArgumentException.
        if (gatt == null || gatt.getService(UUID.fromString(serviceUuid)) == null) {
            return null;
        }
        return gatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(characteristicUuid));
    }

    public void read(String serviceUuid, String characteristicUuid, ReadListener readListener) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            readListener.onReadFailure(new DescriptionException("this characteristic not support read!"));
            return;
        }
        // Registered before the request so the answer cannot arrive ahead of its listener; the
        // registration is undone if the stack refuses the read.
        readListeners.put(characteristic.getUuid(), readListener);
        if (!gatt.readCharacteristic(characteristic)) {
            readListeners.remove(characteristic.getUuid());
            readListener.onReadFailure(new DescriptionException("gatt readCharacteristic fail"));
        }
    }

    /**
     * Switches the notifications of a characteristic on (with their listener) or off (listener
     * null), locally and in the device's client configuration descriptor.
     */
    public boolean setNotify(String serviceUuid, String characteristicUuid, NotifyListener notifyListener) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        // A null listener means switch notifications off.
        boolean enable = notifyListener != null;
        // On failure only an enabling caller is told; a disabling call just returns false.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            if (notifyListener != null) {
                notifyListener.onNotifyFailure(new DescriptionException("this characteristic not support notify!"));
            }
            return false;
        }
        if (enable) {
            notifyListeners.put(characteristic.getUuid(), notifyListener);
        } else {
            notifyListeners.remove(characteristic.getUuid());
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // Without a configuration descriptor the local switch is all there is, so success is
        // reported at once.
        if (descriptor == null) {
            if (notifyListener != null) {
                notifyListener.onNotifySuccess();
            }
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Returns whether the write was started; the outcome arrives later through
        // onDescriptorWrite.
        return gatt.writeDescriptor(descriptor);
    }
}
