/*
 * Carries the shared state of the BLE commands and sends their answers: a command's fields are
 * stored here, a task posted to the main looper does the GATT or scan work through BleController
 * and BleScanner, and every answer goes out through the activity's reply messenger as a Message
 * whose what is the target event id and whose data holds the JSON text under "JSON". The id used
 * for an answer is taken from the id fields when the answer is built, so tasks set requestId as
 * they start and reads keep theirs in properties.
 */
package app.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.client.ClientMainActivity;
import app.synevel.ConnectionStates;

import ble.callback.GattListener;
import ble.callback.ScanConnectListener;
import ble.callback.ScanListener;
import ble.connection.DeviceConnection;
import ble.data.BleController;
import ble.scan.BleScanner;

import com.clj.fastble.data.BleDevice;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE side of a script: holds the fields of the last command, runs the commands' GATT work and
 * answers each request as an external event (249) under the request's event id, the way the main
 * activity hands on the events of other apps.
 */
public class BleClient {

    public final ClientMainActivity activity;
    /**
     * Tasks and dialogs are posted here so they run on the main thread, whatever thread the
     * command arrived on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AlertDialog dialog;

    // fields of the last command
    public String operation;
    public BleOperation operationType;
    public String deviceAddress;
    public UUID serviceUuid;
    public String[] serviceUuids;
    public UUID characteristicUuid;
    public String value;
    public int event;

    // event ids that the replies go to
    public int requestId;
    public int callbackId;
    public int scanId;
    public int discoveryId;
    public int writeId;
    public int errorCode;
    /** The event id of the read that is running. */
    public int properties;

    public BluetoothGatt gatt;

    /** The devices found by the last scan, by address; a scan start and a disconnect clear them. */
    public final Map<String, BleDevice> _bleDevicesMap = new LinkedHashMap<>();
    /**
     * scanResults and pendingDevices are the same map object as _bleDevicesMap under other names,
     * so a change through any of them shows through all three.
     */
    public final Map<String, BleDevice> scanResults = _bleDevicesMap;
    public final Map<String, BleDevice> pendingDevices = _bleDevicesMap;

    public final GattListener connectOptions = new ConnectCallback(this);
    public final ScanConnectListener scanCallback = new ScanConnectCallback(this);
    public final ScanListener scanListener = new ScanCallback(this);

    public BleClient(ClientMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Hands a reply to the running session as the external event of the given id.
     */
    public void respond(JSONObject result, int id) {
        Bundle data = new Bundle();
        data.putString("JSON", result.toString());
        Message msg = Message.obtain(null, id);
        msg.setData(data);
        // A failed send is only logged; the script then never hears of this reply.
        try {
            activity.replyMessenger.send(msg);
        } catch (Exception e) {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
    }

    /**
     * Errors go to the event id that the script registered with the ERROR command.
     */
    public void reportError(Exception e) {
        try {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            // With no ERROR command received, errorCode stays 0 and errors go to event 0.
            respond(error, errorCode);
        } catch (JSONException ex) {
            Log.e("BLE_TAG", Log.getStackTraceString(ex));
        }
    }

    /**
     * The address of the device that the commands go to: the addressed one, else the connected one.
     */
    public String currentAddress() {
        // An explicit address wins; without one the connected gatt's device is used, and with
        // neither the result is null.
        if (deviceAddress == null && gatt != null) {
            return gatt.getDevice().getAddress();
        }
        return deviceAddress;
    }

    /**
     * {key: {name, deviceAddress, state}} for the current device; a negative state is left out.
     */
    public JSONObject buildJson(String key, int state) {
        JSONObject result = new JSONObject();
        try {
            String address = currentAddress();
            // The name comes from the scanned device if this address was found by the last scan,
            // else from the gatt's device, else null.
            BleDevice device = address == null ? null : _bleDevicesMap.get(address);
            JSONObject details = new JSONObject();
            details.put("name", device != null ? device.getName() : gatt != null ? gatt.getDevice().getName() : null);
            details.put("deviceAddress", address);
            if (state >= 0) {
                // state indexes the stateCodes array, so it must be a valid position in it; a pool
                // connection state of 2, for example, is named through stateCodes()[2].
                details.put("state", ConnectionStates.stateName(ConnectionStates.stateCodes()[state]));
            }
            result.put(key, details);
        } catch (JSONException e) {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
        return result;
    }

    public static JSONObject buildDeviceJson(BleClient client, String key) {
        DeviceConnection connection = BleController.Holder.instance.connectionPool.getConnection(client.currentAddress());
        // An address with no pooled connection reports state 0, the first of stateCodes.
        return client.buildJson(key, connection == null ? 0 : connection.state);
    }

    /**
     * Answers a read or a notification with the value as text, as writes take it.
     */
    public static void deliverData(BleClient client, String serviceUuid, String characteristicUuid, byte[] data, int id) {
        try {
            JSONObject result = new JSONObject();
            result.put("serviceUuid", serviceUuid);
            result.put("charUuid", characteristicUuid);
            // Bytes are decoded with the platform default charset; a null value put into a
            // JSONObject removes the key, so the answer then has no value field.
            result.put("value", data == null ? null : new String(data, Charset.defaultCharset()));
            client.respond(result, id);
        } catch (JSONException e) {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
    }

    public void onWriteResult(String serviceUuid, String characteristicUuid, boolean success) {
        try {
            JSONObject result = new JSONObject();
            result.put("serviceUuid", serviceUuid);
            result.put("charUuid", characteristicUuid);
            result.put("success", success);
            respond(result, writeId);
        } catch (JSONException e) {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
    }

    public List<BluetoothGattService> getServices(BleDevice device, BluetoothGatt gatt) {
        return gatt.getServices();
    }

    /**
     * Lists the characteristics of a service of the connected device.
     */
    public static void parseConnect(BleClient client, String serviceUuid, int requestId) throws JSONException {
        List<BluetoothGattCharacteristic> characteristics =
                client.gatt.getService(UUID.fromString(serviceUuid)).getCharacteristics();
        JSONObject list = new JSONObject();
        for (int index = 0; index < characteristics.size(); index++) {
            JSONObject item = new JSONObject();
            item.put("uuid", characteristics.get(index).getUuid().toString());
            item.put("properties", characteristics.get(index).getProperties());
            // Characteristics are keyed by position as text, so two give {"0": {...}, "1": {...}},
            // each with its uuid and property bits.
            list.put(String.valueOf(index), item);
        }
        // -1 leaves the connection state out of the device part.
        JSONObject result = client.buildJson("device", -1);
        result.put("serviceUuid", serviceUuid);
        result.put("characteristics", list);
        client.respond(result, requestId);
    }

    public static DeviceConnection connectionOf(BleClient client, String address) {
        DeviceConnection connection = BleController.Holder.instance.connectionPool
                .getConnection(address != null ? address : client.currentAddress());
        if (connection == null) {
            throw new IllegalStateException("No connected device " + address);
        }
        return connection;
    }

    public static void parseRead(BleClient client, String address, String serviceUuid, String characteristicUuid, int requestId) {
        DeviceConnection connection = connectionOf(client, address);
        // The event id goes into properties before connection.read runs, so it is in place even if
        // the read answers at once.
        client.properties = requestId;
        connection.read(serviceUuid, characteristicUuid, new ReadCallback(client, serviceUuid, characteristicUuid));
    }

    public static void parseNotify(BleClient client, String address, String serviceUuid, String characteristicUuid, int requestId) {
        // The request id travels inside the NotifyCallback, so each notified characteristic keeps
        // its own event id.
        connectionOf(client, address).setNotify(serviceUuid, characteristicUuid,
                new NotifyCallback(client, serviceUuid, characteristicUuid, requestId));
    }

    /**
     * Switches the notifications of a characteristic off and answers whether that worked.
     */
    public static void parseWrite(BleClient client, String address, String serviceUuid, String characteristicUuid, int requestId) throws JSONException {
        // The result is answered at once under requestId, not under writeId, which onWriteResult
        // uses.
        boolean success = connectionOf(client, address).setNotify(serviceUuid, characteristicUuid, null);
        JSONObject result = new JSONObject();
        result.put("serviceUuid", serviceUuid);
        result.put("charUuid", characteristicUuid);
        result.put("success", success);
        client.respond(result, requestId);
    }

    public void onBluetoothEnabled() {
        // Re-initializes without acknowledging, as no INIT command waits for a reply here.
        initialize(false);
    }

    /**
     * Readies the BLE manager and, if asked, acknowledges the INIT command.
     */
    public void initialize(boolean acknowledge) {
        BleController.Holder.instance.init(activity);
        if (acknowledge) {
            // INIT's event id is copied into requestId before the task is posted, as the command
            // subclasses do when they run.
            requestId = event;
            handler.post(new InitTask(this));
        }
    }

    /**
     * Scans for devices with the given service UUIDs and address; each new device is answered
     * under the scan's event id. With location off, the user is asked to switch it on.
     */
    public void startScan(int scanEvent) {
        // scanId is set before the scan starts so devices found by it are answered under this
        // scan's event.
        scanId = scanEvent;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The dialog is only posted; the scan below starts whether or not location gets switched
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            handler.post(new ShowLocationDialogTask(this));
        }
        UUID[] uuids = null;
        if (serviceUuids != null) {
            uuids = new UUID[serviceUuids.length];
            for (int i = 0; i < serviceUuids.length; i++) {
                // Each UUID is trimmed; a malformed one makes UUID.fromString throw
                // IllegalArgumentException and no scan starts.
                uuids[i] = UUID.fromString(serviceUuids[i].trim());
            }
        }
        BleController ble = BleController.Holder.instance;
        BleScanner.Holder.instance.startScan(uuids, null, deviceAddress, false, false,
                ble.scanRuleConfig.scanTimeout, scanListener);
    }
}
