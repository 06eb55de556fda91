/*
 * Lists the GATT services of the client's current device and replies with them under the request
 * id read when the task runs. That id is copied into discoveryId, and the reply is addressed to
 * that field.
 */
package app.ble;

import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class DiscoverServicesTask implements Runnable {
    public final BleClient owner;

    public DiscoverServicesTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JSONObject servicesWrapper;
        BleClient client = owner;
        int currentRequestId = client.requestId;
        try {
            BleDevice connectedDevice = client._bleDevicesMap.get(client.deviceAddress);
            client.discoveryId = currentRequestId;
            List<BluetoothGattService> services = client.getServices(connectedDevice, client.gatt);
            servicesWrapper = new JSONObject();
            // Services are keyed by list position as strings; for example, a primary and then a
            // secondary service become entries 0 and 1, with isPrimary true and false.
            for (int index = 0; index < services.size(); ++index) {
                BluetoothGattService service = services.get(index);
                boolean isPrimary = (service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
                UUID uuid = service.getUuid();
                String uuidString = (uuid != null) ? uuid.toString() : "unknown"; // Handle potential null UUID
                JSONObject serviceJsonItem = new JSONObject();
                serviceJsonItem.put("isPrimary", isPrimary);
                serviceJsonItem.put("uuid", uuidString);
                servicesWrapper.put(String.valueOf(index), serviceJsonItem);
            }
            JSONObject resultJSON = client.buildJson("device", -1);
            resultJSON.put("services", servicesWrapper);
            client.respond(resultJSON, client.discoveryId);
        } catch (Exception e) {
            // Any failure, including a null service list, is only logged, and no reply is sent for
            // this request.
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
    }
}
