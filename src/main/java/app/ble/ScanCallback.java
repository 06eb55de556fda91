/*
 * Collects devices found during a scan into the client's shared device map. Each time a new MAC
 * appears, it replies under scanId with the full list of known devices and their connection state
 * names. Starting a scan clears the map, so each list covers only the current scan; the finish
 * callback only logs.
 */
package app.ble;

import android.util.Log;

import app.synevel.ConnectionStates;

import ble.callback.ScanListener;
import ble.data.BleController;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScanCallback extends ScanListener {
    public final BleClient owner;

    public ScanCallback(BleClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        Log.i("BLE_TAG", "onScanning, " + bleDevice.getMac() + " _bleDevicesMap: " + owner._bleDevicesMap.size());
        // A MAC already in the map produces no reply, so each device is reported once per scan.
        if (this.owner._bleDevicesMap.get(bleDevice.getMac()) == null) {
            owner._bleDevicesMap.put(bleDevice.getMac(), bleDevice);
            BleClient client = owner;
            JSONObject resultJSON = new JSONObject();
            try {
                JSONObject dataObj = new JSONObject();

                int i = 0;
                // Entries are numbered in map iteration order; for example, after A and then B are
                // found, discoveredDevices holds 0 for A and 1 for B.
                for (Map.Entry<String, BleDevice> entry : client._bleDevicesMap.entrySet()) {
                    BleDevice bleDeviceFromHashMap = entry.getValue();
                    String deviceAddress = bleDeviceFromHashMap.getMac();
                    String deviceName = bleDeviceFromHashMap.getName();
                    int currentState = BleController.Holder.instance.getConnectState(bleDeviceFromHashMap);
                    // The controller's connect state code indexes stateCodes(), and stateName
                    // turns the selected entry into the text that is sent.
                    String stateStr = ConnectionStates.stateName(ConnectionStates.stateCodes()[currentState]);
                    JSONObject deviceDetailsJson = new JSONObject();
                    deviceDetailsJson.put("name", deviceName);
                    deviceDetailsJson.put("state", stateStr);
                    deviceDetailsJson.put("deviceAddress", deviceAddress);
                    dataObj.put(String.valueOf(i), deviceDetailsJson);
                    i++;
                }

                resultJSON.put("discoveredDevices", dataObj);
            } catch (Exception e) {
                Log.e("BLE_TAG", "Exception: " + Log.getStackTraceString(e));
            }
            // After a building error the reply is still sent, but without discoveredDevices, since
            // that key is added only after the loop.
            owner.respond(resultJSON, owner.scanId);
        }
    }

    @Override
    public void onScanStarted(boolean success) {
        Log.i("BLE_TAG", "onScanStarted success " + success);
        this.owner._bleDevicesMap.clear();
    }


    @Override
    public void onLeScan(BleDevice bleDevice) {
    }

    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
        Log.i("BLE_TAG", "onScanFinished scanResultList = " + scanResultList);
    }
}
