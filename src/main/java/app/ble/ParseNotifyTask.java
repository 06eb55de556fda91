/*
 * Runs parseNotify with the client's device address, service and characteristic UUIDs and request
 * id as they are when the task runs; every exception is logged with one message.
 */
package app.ble;

import android.util.Log;

public class ParseNotifyTask implements Runnable {
    public final BleClient owner;

    public ParseNotifyTask(BleClient owner) { this.owner = owner; }

    @Override
    public void run() {
        try {
            BleClient.parseNotify(owner, owner.deviceAddress, owner.serviceUuid.toString(), owner.characteristicUuid.toString(), owner.requestId);
        } catch (Exception e) {
            Log.e("BLE_TAG", "JSONObject parsing Exception");
        }
    }
}
