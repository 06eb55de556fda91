/*
 * Runs parseWrite with the client's address, service and characteristic UUIDs and request id read
 * at run time; a null UUID or any other failure is only logged.
 */
package app.ble;

import android.util.Log;

public class ParseWriteTask implements Runnable {
    public final BleClient owner;

    public ParseWriteTask(BleClient owner) { this.owner = owner; }

    @Override
    public void run() {
        try {
            BleClient.parseWrite(owner, owner.deviceAddress, owner.serviceUuid.toString(), owner.characteristicUuid.toString(), owner.requestId);
        } catch (Exception e) {
            Log.e("BLE_TAG", "JSONObject parsing Exception");
        }
    }
}
